/*
 * Checks sound and volume through the host. Entering settings closes the menu music; Fire turns
 * sound off, and two Rights bring the volume to 7, after which no new player is made. The 0 key
 * toggles sound from the menu and starts the music again, and hideNotify closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
    /**
     * Polls App.players[0] anew each time, since a new player can replace the old one.
     */
    private static void awaitMusic(final int state) throws Exception {
        Host.await("the music in state " + state, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.music() != null && Host.music().getState() == state;
            }
        });
    }

    @Test
    public void soundAndVolumeAreSetKeptAndPlayed() throws Exception {
        Host.toMainMenu();
        awaitMusic(Player.STARTED);
        Player first = Host.music();

        Host.choose(3);
        Host.awaitScreen(3);
        assertEquals(Player.CLOSED, first.getState());
        assertTrue(Host.flag("App", "soundEnabled"));
        Host.key(Host.FIRE);
        assertFalse(Host.flag("App", "soundEnabled"));
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        Host.key(Host.BACK);
        Host.awaitScreen(2);
        assertEquals(7, Host.number("App", "volume"));
        // Gives the game time to open a new player if it were going to.
        Thread.sleep(300);
        assertTrue("no music while sound is off", Host.music() == first);

        Host.key('0');
        assertFalse(Host.flag("App", "soundEnabled"));
        Host.key('0');
        assertTrue(Host.flag("App", "soundEnabled"));
        awaitMusic(Player.STARTED);

        Object canvas = Host.get("GameCanvas", "instance");
        // Called by reflection, as the host does when the app is hidden.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(Player.CLOSED, Host.music().getState());
    }
}
