/*
 * Drives the picture gallery through the host. With some SpinScreen.slotReady entries set by hand,
 * it opens pictures, flips between them and checks that locked tiles stay shut. Unlocking the
 * first four pictures also readies the fifth, which opens as state 6. Finally it opens the gallery
 * from a running game with the star key and checks that Back returns to the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GalleryTest {
    /**
     * Polls SpinScreen.state, since the gallery reaches a new state only in later frames after a
     * key.
     */
    private static void awaitState(final int state) throws Exception {
        Host.await("gallery state " + state, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.number("SpinScreen", "state") == state;
            }
        });
    }

    @Test
    public void tilesPicturesFlippingTheScrollerAndBackToMenuOrGame() throws Exception {
        Host.toMainMenu();
        boolean[] unlocked = (boolean[]) Host.get("SpinScreen", "slotReady");
        // Pictures 0 and 2 are unlocked and 1 is locked, so scrolling right from 0 has to skip to
        // 2.
        unlocked[0] = true;
        unlocked[2] = true;
        Host.choose(2);
        Host.awaitTable(-3);
        assertEquals(0, Host.number("SpinScreen", "selectedIndex"));
        Host.key(Host.FIRE);
        awaitState(3);
        Host.key(Host.RIGHT);
        awaitState(3);
        assertEquals("right skips the locked picture", 2, Host.number("SpinScreen", "selectedIndex"));
        Host.key(Host.LEFT);
        awaitState(3);
        assertEquals(0, Host.number("SpinScreen", "selectedIndex"));
        Host.key(Host.BACK);
        awaitState(0);

        // On the tile grid, Down moves from 0 to 1 and then to 4.
        Host.key(Host.DOWN);
        assertEquals(1, Host.number("SpinScreen", "selectedIndex"));
        Host.key(Host.FIRE);
        assertEquals("a locked tile stays shut", 0, Host.number("SpinScreen", "state"));
        Host.key(Host.DOWN);
        assertEquals(4, Host.number("SpinScreen", "selectedIndex"));
        Host.key(Host.FIRE);
        assertEquals("the fifth tile needs all four", 0, Host.number("SpinScreen", "state"));
        Host.key(Host.BACK);
        Host.awaitScreen(2);

        unlocked[1] = true;
        unlocked[3] = true;
        Host.choose(2);
        Host.awaitTable(-3);
        // The gallery sets this itself once 0 to 3 are all unlocked.
        assertTrue(unlocked[4]);
        Host.key(Host.FIRE);
        awaitState(6);
        Host.key(Host.BACK);
        awaitState(0);
        Host.key(Host.BACK);
        Host.awaitScreen(2);

        Host.choose(1);
        Host.awaitTable(1);
        Host.key('*');
        Host.awaitTable(-3);
        Host.key(Host.BACK);
        Host.awaitTable(1);
        assertTrue(Host.flag("GameCanvas", "inGame"));
    }
}
