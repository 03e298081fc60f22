/*
 * Plays a whole round through the host: a new game, a 20 bet, the player's turn until the hand
 * ends, the payout, and the next betting screen, where a broke computer seat is offered in the
 * shop. It then leaves to the menu, declines to start another game and continues the running one,
 * where the broke seat is still at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    private static int[] ints(String cls, String field) throws Exception {
        return (int[]) Host.get(cls, field);
    }

    @Test
    public void aNewGameThenARoundFromTheChipToTheNextBet() throws Exception {
        Host.toMainMenu();
        Host.choose(1);
        Host.awaitTable(1);
        int[] balances = ints("BlackjackGame", "balances");
        int[] styles = ints("BlackjackGame", "playStyles");
        for (int seat = 1; seat <= 5; seat++) {
            assertEquals(1000, balances[seat]);
        }
        // Seat 5 is the player, with style 5. Seats 1 to 4 get styles 1 to 4, and for 1, 2, 3, 4
        // the styles sum to 10 and multiply to 24.
        assertEquals(5, styles[5]);
        assertEquals("four distinct styles 1..4", 10, styles[1] + styles[2] + styles[3] + styles[4]);
        assertEquals(1, styles[1] * styles[2] * styles[3] * styles[4] / 24);
        for (boolean unlocked : (boolean[]) Host.get("SpinScreen", "slotReady")) {
            assertFalse(unlocked);
        }

        // Right moves to the 20 chip, and Fire bets it and deals the hand.
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);
        Host.awaitTable(3);
        int[] bets = ints("BlackjackGame", "bets");
        assertEquals(20, bets[5]);
        assertEquals(980, balances[5]);
        assertEquals(2, ints("BlackjackGame", "handSizes")[5]);
        // By the time the play screen takes keys, the dealer's total is already at least 17.
        assertTrue(ints("BlackjackGame", "handTotals")[0] >= 17);
        int[] weights = ((int[][]) Host.get("BlackjackGame", "styleWeights"))[styles[1] - 1];
        assertTrue(bets[1] == weights[0] || bets[1] == weights[1] || bets[1] == weights[2] || bets[1] == weights[3]);
        assertEquals(1000 - bets[1], balances[1]);
        int[] tabs = ints("GameCanvas", "tabStates");
        assertEquals("no shop during a hand", 0, tabs[5]);
        assertEquals("split only for a pair", Host.flag("GameCanvas", "canSplit") ? 1 : 0, tabs[2]);

        // Writes into the live array, so seat 2 is broke when the round ends.
        balances[2] = 5;
        bets[2] = 0;
        // Presses Left until tab 0 is selected, then Fire, repeating until the hand ends and the
        // screen leaves 3.
        while (Host.number("GameCanvas", "ctlScreen") == 3) {
            Host.key(Host.LEFT);
            if (Host.number("GameCanvas", "selectedTab") == 0) {
                Host.key(Host.FIRE);
            }
        }
        Host.awaitTable(5);
        int outcome = ints("BlackjackGame", "outcomes")[5];
        // Payouts for a 20 bet, indexed by outcome: a push returns 20, a win 40, a loss 0 and a
        // blackjack 50.
        assertEquals(980 + new int[] {20, 40, 0, 50}[outcome], balances[5]);

        Host.awaitTable(1);
        // Seat 2 becomes status 1 and the only shop item, in shopOrder slot 1.
        assertEquals("the broke player is out and offered in the shop", 1, ints("GameCanvas", "seatStatus")[2]);
        assertEquals(1, Host.number("GameCanvas", "itemCount"));
        assertEquals(2, ints("GameCanvas", "shopOrder")[1]);

        while (Host.number("GameCanvas", "selectedTab") != 6) {
            Host.key(Host.RIGHT);
        }
        Host.key(Host.FIRE);
        Host.awaitScreen(2);
        assertEquals("Continue is shown once a game exists", 0, Host.get("SpriteAnimator", "currentFrame"));
        Host.choose(1);
        // New game asks on screen 4. Fire returns to the menu without restarting, as the continued
        // game with seat 2 still at 5 shows.
        Host.awaitScreen(4);
        Host.key(Host.FIRE);
        Host.awaitScreen(2);
        Host.choose(0);
        Host.awaitTable(1);
        assertTrue(Host.flag("GameCanvas", "inGame"));
        assertEquals(5, balances[2]);
    }
}
