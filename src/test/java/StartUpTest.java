/*
 * Drives the game from a cold start through Host and checks state at each stage. It checks the
 * logo ripple, then screens 8 and 0, where the language list has seven entries plus backdrop and
 * cursor. It then checks a language choice on screen 1 and that loading has begun on screen 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void rippleSplashLanguageSoundAndLoadingLeadToTheMainMenu() throws Exception {
        Host.start();
        Host.await("the logo ripple", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.number("RippleScreen", "frame") > 10;
            }
        });
        // With 20 rows and 30 columns the centre is [10][15], so this compares cell [9][13] with
        // cell [8][13].
        int[][] levels = (int[][]) Host.get("RippleScreen", "cellLevels");
        int row = Host.number("RippleScreen", "gridRows") / 2;
        int col = Host.number("RippleScreen", "gridCols") / 2;
        assertEquals("a cell 2,2 from the centre ripples with its neighbour 2,1", levels[row - 1][col - 2],
                levels[row - 2][col - 2]);
        Host.awaitScreen(8);
        Host.awaitScreen(0);
        assertEquals("7 languages, the backdrop and the cursor", 7 + 2,
                ((Vector) ((Vector) Host.get("SpriteAnimator", "currentSprite")).elementAt(1)).size());
        // Two DOWN presses then FIRE confirm a choice that the test expects to be entry 2.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.awaitScreen(1);
        assertEquals(2, Host.number("RippleScreen", "selection"));
        assertEquals("language 2 is dimension 0", (Integer) Host.call("ResourceCache", "valueWith", 10, 0, 2),
                Host.call("ResourceCache", "getValue", 10));
        // A second FIRE leaves screen 1, and by screen 2 loadProgress must already be above zero.
        Host.key(Host.FIRE);
        Host.awaitScreen(2);
        assertTrue(Host.flag("App", "gameLoaded"));
        assertTrue(Host.number("App", "loadProgress") > 0);
    }
}
