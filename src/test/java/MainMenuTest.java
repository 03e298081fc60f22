/*
 * Walks the main menu through the host. It collects the entries the cursor visits, opens each
 * screen and goes back, answers the exit prompt with its default and starts a new game. A plain
 * unit test checks that a sprite's header holds the bounding size of all its parts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

public class MainMenuTest {
    private static void opensAndGoesBack(int entry, int screen) throws Exception {
        Host.choose(entry);
        Host.awaitScreen(screen);
        Host.key(Host.BACK);
        Host.awaitScreen(2);
    }

    @Test
    public void everyEntryOpensItsScreenAndBackReturnsToTheMenu() throws Exception {
        Host.toMainMenu();
        Set<Object> entries = new TreeSet<Object>();
        // Eight Down presses visit every entry; frame 0, Continue, is absent when there is no
        // game.
        for (int i = 0; i < 8; i++) {
            entries.add(Host.get("SpriteAnimator", "currentFrame"));
            Host.key(Host.DOWN);
        }
        assertEquals("no Continue without a game; More games with a valid /pku", "[1, 2, 3, 4, 5, 6, 7]",
                entries.toString());

        opensAndGoesBack(3, 3);
        opensAndGoesBack(4, 9);
        opensAndGoesBack(6, 10);
        opensAndGoesBack(5, 5);
        opensAndGoesBack(7, 6);

        Host.choose(7);
        Host.awaitScreen(6);
        // Fire on the exit prompt takes the default answer, so App keeps running.
        Host.key(Host.FIRE);
        Host.awaitScreen(2);
        assertFalse("No is the default answer", Host.get("App", "app") == null);

        Host.choose(2);
        Host.awaitTable(-3);
        Host.key(Host.BACK);
        Host.awaitScreen(2);

        Host.choose(1);
        Host.await("a new game", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.flag("GameCanvas", "inGame") && Host.number("GameCanvas", "ctlScreen") == 1;
            }
        });
    }

    @Test
    public void aSpriteIsAsLargeAsAllItsParts() {
        Vector sprite = SpriteAnimator.newSprite();
        SpriteAnimator.addRect(sprite, 0, 0, 10, 10, 0);
        SpriteAnimator.addRect(sprite, 20, 0, 10, 30, 0);
        SpriteAnimator.addRect(sprite, 40, 5, 10, 10, 0);
        int[] header = (int[]) sprite.elementAt(0);
        // The width, 40 + 10 = 50, comes from the rightmost rect; the height, 30, comes from the
        // tallest rect, which beats 5 + 10.
        assertEquals(50, header[3]);
        assertEquals(30, header[4]);
    }
}
