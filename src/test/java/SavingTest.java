/*
 * Checks that settings and a game in progress survive an exit with file-backed record stores. It
 * picks language 3, sound off and a volume of 6, bets 30 and exits mid-hand with the # key. A
 * second start must restore those choices, the balances, the player's cards, the shoe and its
 * position. Continue must then lead straight to the play screen with the 30 bet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SavingTest {
    @Test
    public void exitingKeepsLanguageSoundVolumeAndTheGameForContinue() throws Exception {
        // Turns a temporary file into an empty directory and makes it user.home before the first
        // start.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());

        Host.start("--rms", "file");
        Host.awaitScreen(0);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.awaitScreen(1);
        // The second entry of the sound prompt turns sound off.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.awaitScreen(2);
        Host.choose(3);
        Host.awaitScreen(3);
        // Down moves to the volume row, and Right changes it to the 6 checked after the restart.
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        Host.key(Host.BACK);
        Host.awaitScreen(2);
        Host.choose(1);
        Host.awaitTable(1);
        // Two Rights select the 30 chip.
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.awaitTable(3);
        // Takes copies, because these are the game's live arrays and the game keeps running until
        // the exit.
        int[] balances = ((int[]) Host.get("BlackjackGame", "balances")).clone();
        int[] hand = ((int[][]) Host.get("BlackjackGame", "handCards"))[5].clone();
        int[] shoe = ((int[]) Host.get("BlackjackGame", "deck")).clone();
        int dealt = Host.number("BlackjackGame", "deckIndex");
        Host.key('#');
        Host.await("the exit", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get("App", "app") == null;
            }
        });

        Host.start("--rms", "file");
        // Checked before any screen is awaited, so these values come from the saved records.
        assertEquals(3, Host.number("RippleScreen", "selection"));
        assertFalse(Host.flag("App", "soundEnabled"));
        assertEquals(6, Host.number("App", "volume"));
        assertTrue(Host.flag("BlackjackGame", "gameStarted"));
        assertArrayEquals(balances, (int[]) Host.get("BlackjackGame", "balances"));
        assertArrayEquals(hand, ((int[][]) Host.get("BlackjackGame", "handCards"))[5]);
        assertArrayEquals(shoe, (int[]) Host.get("BlackjackGame", "deck"));
        assertEquals(dealt, Host.number("BlackjackGame", "deckIndex"));
        Host.awaitScreen(0);
        assertEquals(3, Host.get("SpriteAnimator", "currentFrame"));
        Host.key(Host.FIRE);
        Host.awaitScreen(1);
        assertEquals("sound off is offered first", 1, Host.get("SpriteAnimator", "currentFrame"));
        Host.key(Host.FIRE);
        Host.awaitScreen(2);
        Host.choose(0);
        // Continue leads straight to the play screen of the saved hand.
        Host.awaitTable(3);
        assertEquals(30, ((int[]) Host.get("BlackjackGame", "bets"))[5]);
    }
}
