/*
 * Unit tests for the blackjack rules. They call BlackjackGame's static methods directly and read
 * its public static arrays, with seat 0 the dealer, seat 5 the player and seat 6 the second hand
 * of a split. A test either stacks the front of the shoe with deckStarts and deals with hit, or
 * writes totals and card counts with hand and then calls resolveBets. All of this state is static
 * and shared between tests, so freshTable resets it before each one, and tests that run several
 * scenarios call it again between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The table's rules, run in a plain JVM: BlackjackGame touches only GameCanvas's static state here. */
public class BlackjackGameTest {

    /** A card of the given value: ranks 2..9 hold 2..9, rank 8 is the first ten, 48..51 the aces. */
    private static int card(int value) {
        // Worked: card(10) = (10 - 2) * 4 = 32 and card(3) = 4, while 11 maps straight to 48.
        return value == 11 ? 48 : (value - 2) * 4;
    }

    /**
     * Overwrites only the first values.length cards of the shoe and rewinds deckIndex, so the
     * following hits draw them in the given order.
     */
    private static void deckStarts(int... values) {
        for (int i = 0; i < values.length; i++) {
            BlackjackGame.deck[i] = card(values[i]);
        }
        BlackjackGame.deckIndex = 0;
    }

    /**
     * Sets only a seat's total and card count and leaves handCards alone; the resolveBets tests
     * treat a size of 2 with a total of 21 as a blackjack.
     */
    private static void hand(int seat, int total, int size) {
        BlackjackGame.handTotals[seat] = total;
        BlackjackGame.handSizes[seat] = size;
    }

    @Before
    public void freshTable() {
        // clearRound runs first, and the fills after it put every seat at 1000 with a 10 stake, so
        // each payout shows as a difference from 1000.
        BlackjackGame.clearRound();
        Arrays.fill(BlackjackGame.balances, 1000);
        Arrays.fill(BlackjackGame.bets, 10);
        Arrays.fill(BlackjackGame.moveFlags, 0);
        Arrays.fill(GameCanvas.seatStatus, 0);
        Arrays.fill(BlackjackGame.playStyles, 1);
        // A new 156-card array (three 52-card decks, as the reshuffle test counts) keeps a
        // shuffled or stacked shoe from an earlier test out of this one.
        BlackjackGame.deck = new int[156];
        BlackjackGame.deckIndex = 0;
    }

    @Test
    public void acesCountOneWhileTheHandIsOver21() {
        // Trace for seat 1: the ace gives 11 and the 9 makes 20; the second ace would make 31, so
        // it counts as 1 for 21; the third ace would make 32, and aces drop to 1 until the total
        // is 12; the ten then makes 22 with no ace left to drop.
        deckStarts(11, 9, 11, 11, 10);
        BlackjackGame.hit(1);
        BlackjackGame.hit(1);
        assertEquals(20, BlackjackGame.handTotals[1]);
        BlackjackGame.hit(1);
        assertEquals(21, BlackjackGame.handTotals[1]);
        BlackjackGame.hit(1);
        assertEquals(12, BlackjackGame.handTotals[1]);
        BlackjackGame.hit(1);
        assertEquals(22, BlackjackGame.handTotals[1]);
    }

    @Test
    public void resolveBetsPaysWinBlackjackAndPushAndTakesBustAndLoss() {
        // The dealer holds 18 in three cards. Seat 1's 20 is credited 20 (outcome 1); seat 2's 23
        // busts and seat 3's 17 loses, and neither is credited (outcome 2); seat 4's 18 pushes and
        // gets its 10 back (outcome 0); seat 5's two-card 21 is paid 25, the stake plus 3 to 2
        // (outcome 3).
        hand(0, 18, 3);
        hand(1, 20, 2);
        hand(2, 23, 3);
        hand(3, 17, 3);
        hand(4, 18, 2);
        hand(5, 21, 2);
        BlackjackGame.resolveBets();
        assertEquals(1020, BlackjackGame.balances[1]);
        assertEquals(1, BlackjackGame.outcomes[1]);
        assertEquals(1000, BlackjackGame.balances[2]);
        assertEquals(2, BlackjackGame.outcomes[2]);
        // A bust hand keeps its total of 23 after resolution.
        assertEquals(23, BlackjackGame.handTotals[2]);
        assertEquals(1000, BlackjackGame.balances[3]);
        assertEquals(2, BlackjackGame.outcomes[3]);
        assertEquals(1010, BlackjackGame.balances[4]);
        assertEquals(0, BlackjackGame.outcomes[4]);
        assertEquals(1025, BlackjackGame.balances[5]);
        assertEquals(3, BlackjackGame.outcomes[5]);
    }

    @Test
    public void aBustDealerPaysEveryStandingHand() {
        // The dealer busts at 24, so even seat 5's 13 wins and is credited 20.
        hand(0, 24, 4);
        hand(5, 13, 3);
        BlackjackGame.resolveBets();
        assertEquals(1020, BlackjackGame.balances[5]);
        assertEquals(1, BlackjackGame.outcomes[5]);
    }

    @Test
    public void aDealerBlackjackBeatsTwentyOneAndPushesWithABlackjack() {
        // A two-card dealer 21 turns seat 4's three-card 21 into a loss rather than a push.
        hand(0, 21, 2);
        hand(4, 21, 3);
        hand(5, 20, 2);
        BlackjackGame.resolveBets();
        assertEquals(2, BlackjackGame.outcomes[4]);
        assertEquals(1000, BlackjackGame.balances[4]);
        assertEquals(2, BlackjackGame.outcomes[5]);
        assertEquals(1000, BlackjackGame.balances[5]);

        // Only seat 5 is redealt, now with a blackjack. The losses left its balance at 1000, so
        // the push shows as the stake coming back: 1010.
        hand(5, 21, 2);
        BlackjackGame.resolveBets();
        assertEquals(0, BlackjackGame.outcomes[5]);
        assertEquals(1010, BlackjackGame.balances[5]);
    }

    @Test
    public void aSplitHandsTwoResultsAreMergedIntoSeatFive() {
        // A balance of 980 stands for both 10 stakes already taken from 1000. resolveBets is
        // called once with splitHandActive false and once with it true; after both calls seat 5
        // holds what both hands won, and seat 6's balance stays 0.
        BlackjackGame.isSplit = true;
        BlackjackGame.balances[5] = 980;
        hand(0, 18, 3);
        hand(5, 20, 2);
        hand(6, 17, 3);
        GameCanvas.splitHandActive = false;
        BlackjackGame.resolveBets();
        // The 20-against-18 win is credited to seat 5; seat 6's 17 then loses and adds nothing.
        assertEquals(1000, BlackjackGame.balances[5]);
        assertEquals(0, BlackjackGame.balances[6]);
        GameCanvas.splitHandActive = true;
        BlackjackGame.resolveBets();
        assertEquals(1000, BlackjackGame.balances[5]);
        assertEquals(2, BlackjackGame.outcomes[6]);

        BlackjackGame.balances[5] = 980;
        // Repeated with seat 6 on a two-card 19, an ordinary win over 18: 980 + 20 + 20 = 1020.
        hand(6, 19, 2);
        GameCanvas.splitHandActive = false;
        BlackjackGame.resolveBets();
        GameCanvas.splitHandActive = true;
        BlackjackGame.resolveBets();
        assertEquals(1020, BlackjackGame.balances[5]);
        // freshTable does not set this static flag itself.
        GameCanvas.splitHandActive = false;
    }

    @Test
    public void computerPlayersBetByTheirStyleAndBrokeSeatsPayNothing() {
        // Seat 1's bet varies, so fifty rounds run over styles 1 to 4. Seats 2 to 4 cover low
        // balances: 30 bets 20 and leaves 10, 15 bets 10 and leaves 5, and seat 4, out with status
        // 1, keeps its 5.
        for (int round = 0; round < 50; round++) {
            BlackjackGame.playStyles[1] = 1 + round % 4;
            BlackjackGame.balances[1] = 1000;
            BlackjackGame.balances[2] = 30;
            BlackjackGame.balances[3] = 15;
            BlackjackGame.balances[4] = 5;
            GameCanvas.seatStatus[4] = 1;
            BlackjackGame.placeBets();
            int bet = BlackjackGame.bets[1];
            // binarySearch over the sorted chip values gives the chip's index, which must match
            // betChips; for example, a bet of 30 is chip 2.
            int choice = Arrays.binarySearch(new int[] {10, 20, 30, 50}, bet);
            assertTrue(bet + " is no chip", choice >= 0);
            assertEquals(choice, BlackjackGame.betChips[1]);
            int[] weights = BlackjackGame.styleWeights[BlackjackGame.playStyles[1] - 1];
            assertTrue(Arrays.toString(weights) + " has no " + bet, Arrays.binarySearch(sorted(weights), bet) >= 0);
            assertEquals(1000 - bet, BlackjackGame.balances[1]);
            assertEquals(20, BlackjackGame.bets[2]);
            assertEquals(10, BlackjackGame.balances[2]);
            assertEquals(10, BlackjackGame.bets[3]);
            assertEquals(5, BlackjackGame.balances[3]);
            assertEquals(5, BlackjackGame.balances[4]);
        }
    }

    /**
     * Sorts a copy, so the game's own styleWeights row keeps its order; binarySearch needs sorted
     * input.
     */
    private static int[] sorted(int[] a) {
        int[] b = a.clone();
        Arrays.sort(b);
        return b;
    }

    @Test
    public void theShoeIsReshuffledOnlyPastCard70() {
        // At deckIndex 70, placeBets keeps the same shoe array and position; at 71 it replaces the
        // shoe and rewinds to 0.
        BlackjackGame.initRound();
        BlackjackGame.deckIndex = 70;
        int[] shoe = BlackjackGame.deck;
        BlackjackGame.placeBets();
        assertEquals(70, BlackjackGame.deckIndex);
        assertTrue(shoe == BlackjackGame.deck);

        BlackjackGame.deckIndex = 71;
        BlackjackGame.placeBets();
        assertEquals(0, BlackjackGame.deckIndex);
        // After the reshuffle, each of the 52 card codes must occur exactly three times in the 156
        // slots.
        int[] counts = new int[52];
        for (int i = 0; i < 156; i++) {
            counts[BlackjackGame.deck[i]]++;
        }
        for (int c = 0; c < 52; c++) {
            assertEquals(3, counts[c]);
        }
    }

    @Test
    public void splitDoubleAndSurrenderMoveTheirStakes() {
        // Seat 5 gets two eights. The 3 behind them is never drawn, because split leaves each hand
        // at one card. A balance of 990 stands for the first 10 stake.
        deckStarts(8, 8, 3);
        BlackjackGame.hit(5);
        BlackjackGame.hit(5);
        BlackjackGame.balances[5] = 990;
        BlackjackGame.split();
        assertTrue(BlackjackGame.isSplit);
        assertFalse(BlackjackGame.splitAces);
        assertEquals(1, BlackjackGame.handSizes[5]);
        assertEquals(1, BlackjackGame.handSizes[6]);
        assertEquals(card(8), BlackjackGame.handCards[6][0]);
        assertEquals(10, BlackjackGame.bets[6]);
        // Split copies the 10 bet to seat 6 and takes it from seat 5: 990 - 10 = 980.
        assertEquals(980, BlackjackGame.balances[5]);

        // Runs the reset by hand, since JUnit calls the @Before method only once per test method.
        freshTable();
        deckStarts(11, 11);
        BlackjackGame.hit(5);
        BlackjackGame.hit(5);
        BlackjackGame.split();
        assertTrue("split aces take one card each", BlackjackGame.splitAces);

        freshTable();
        deckStarts(5, 6, 10);
        BlackjackGame.hit(5);
        BlackjackGame.hit(5);
        BlackjackGame.balances[5] = 990;
        // 5 + 6 = 11. Doubling takes another 10 (990 to 980), makes the bet 20 and draws exactly
        // one card, the ten, for 21.
        BlackjackGame.doubleDown();
        assertEquals(20, BlackjackGame.bets[5]);
        assertEquals(980, BlackjackGame.balances[5]);
        assertEquals(3, BlackjackGame.handSizes[5]);
        assertEquals(21, BlackjackGame.handTotals[5]);
        assertTrue(BlackjackGame.doubled);

        freshTable();
        BlackjackGame.balances[5] = 990;
        BlackjackGame.surrender();
        assertTrue(BlackjackGame.isSurrendered);
        // Surrender gives back half the 10 stake: 990 + 5 = 985.
        assertEquals(985, BlackjackGame.balances[5]);
    }
}
