/*
 * Buys a broke computer seat out in the shop, through the host. Seat 3 is first set up as broke
 * and as the shop's only item. A purchase with 400 fails and leaves seat 3 and picture 2 as they
 * were. With 1000, the purchase moves 500 to seat 3, unlocks picture 2, returns the seat to play
 * and shows the picture. Two Back presses return through the shop to the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void aBuyOutPaysTheSeatUnlocksItsPictureAndShowsIt() throws Exception {
        Host.toMainMenu();
        Host.choose(1);
        Host.awaitTable(1);
        int[] balances = (int[]) Host.get("BlackjackGame", "balances");
        // seat 3 went broke in the last round, as GameCanvas.setScreen leaves it
        balances[3] = 5;
        ((int[]) Host.get("GameCanvas", "seatStatus"))[3] = 1;
        ((int[]) Host.get("GameCanvas", "shopOrder"))[1] = 3;
        // An itemCount of 1 matches the single shopOrder entry set above.
        Host.set("GameCanvas", "itemCount", 1);
        balances[5] = 400;

        while (Host.number("GameCanvas", "selectedTab") != 5) {
            Host.key(Host.RIGHT);
        }
        Host.key(Host.FIRE);
        Host.awaitTable(6);
        assertEquals(1, Host.number("GameCanvas", "selectedItem"));
        Host.key(Host.FIRE);
        // A failed purchase moves no money.
        assertEquals("500 is more than the balance", 5, balances[3]);
        assertTrue(Host.number("GameCanvas", "pulseCount") < 9 + 3);
        boolean[] unlocked = (boolean[]) Host.get("SpinScreen", "slotReady");
        assertFalse(unlocked[2]);

        balances[5] = 1000;
        Host.key(Host.FIRE);
        assertEquals(505, balances[3]);
        assertEquals(500, balances[5]);
        // Buying out seat 3 unlocks picture 2 and puts the seat back to status 0.
        assertTrue(unlocked[2]);
        assertEquals(0, ((int[]) Host.get("GameCanvas", "seatStatus"))[3]);
        Host.await("the picture", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.number("SpinScreen", "state") == 3;
            }
        });
        assertEquals(2, Host.number("SpinScreen", "selectedIndex"));
        // The resource at 65 plus the shown picture's index must be loaded.
        assertEquals(Boolean.TRUE, Host.call("ResourceCache", "isLoaded", 65 + 2));

        Host.key(Host.BACK);
        Host.await("the shop again", new Host.Condition() {
            public boolean holds() throws Exception {
                return !Host.flag("GameCanvas", "pictureShown");
            }
        });
        Host.key(Host.BACK);
        Host.awaitTable(1);
    }
}
