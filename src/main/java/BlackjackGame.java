/**
 * Runs a three-deck blackjack table held in static arrays indexed by seat: 0 is the dealer, 1–4
 * are computer seats, 5 is the player's hand and 6 is the player's split hand. initRound shuffles
 * and seeds balances and styles. Each round then runs placeBets, then playRound, which deals the
 * player two cards, the dealer's whole hand and the computer seats. The player's hit, doubleDown,
 * split or surrender follow, and resolveBets settles. Several steps swap a chosen card onto
 * deck[deckIndex] before a draw, steered by moveFlags that updateThresholds derives from each
 * seat's balance.
 */
public final class BlackjackGame implements ScreenLayout {

    /**
     * Card codes 0–51 from three full decks, filled by shuffleDeck; deckIndex points at the next
     * card to deal, and code >> 2 is the rank index into cardValues.
     */
    public static int[] deck;
    private static int seed;
    public static int[] hand5Cards;
    public static int[] hand6Cards;
    public static int[] dealerCards;
    public static int[] hand1Cards;
    public static int[] hand2Cards;
    public static int[] hand3Cards;
    public static int[] hand4Cards;
    /**
     * Seat-indexed view built in the static block, so handCards[5] is the same array as hand5Cards
     * and handCards[0] as dealerCards; each hand has 12 slots.
     */
    public static int[][] handCards;
    /**
     * Loop bound for resolveBets; seat 6 is left out there unless a split happened.
     */
    public static int seatCount;
    public static int deckIndex;
    /**
     * Value per rank index: index 12 is the ace at 11, and indices 8–11 are worth 10. For example,
     * code 37 gives 37 >> 2 = 9, a value of 10.
     */
    public final static int cardValues[] = {
        2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 
        10, 10, 11
    };
    /**
     * Chips per seat; stakes are taken when bets are placed, so settlement pays back stake plus
     * winnings.
     */
    public static int balances[];
    public static int bets[];
    public static int handTotals[];
    /**
     * Chip index for each computer seat's bet: 10, 20, 30 and 50 map to 0–3.
     */
    public static int betChips[];
    public static boolean gameStarted;
    /**
     * Seats 1–4 get distinct values 1–4 and seat 5 always gets 5; the value picks a styleWeights
     * row and an entry of each threshold shift table.
     */
    public static int playStyles[];
    public static int handSizes[];
    public static boolean doubled;
    public static boolean isSplit;
    public static boolean splitAces;
    public static boolean isSurrendered;
    /**
     * Bet amounts per style 1–4, picked in placeBets by a roll of 0–9: the first column on 0–4,
     * the second on 5–6, the third on 7–8 and the last on 9.
     */
    public static int styleWeights[][] = {
        {
            50, 30, 20, 10
        }, {
            30, 20, 50, 10
        }, {
            20, 10, 30, 50
        }, {
            10, 20, 30, 50
        }
    };
    public static boolean needsReset;
    public static boolean preferMatchingRank;
    public static boolean preferAces;
    /**
     * Result per seat from resolveBets: 0 push, 1 win, 2 loss, 3 a natural on seat 5.
     */
    public static int outcomes[];
    /**
     * Balance level per seat, recomputed each round; a balance above it gives moveFlag 0,
     * otherwise 1.
     */
    public static int thresholds[];
    /**
     * Drawing mode per seat (0, 1 or 3), read by playRound for seats 1–4 and by hit for seat 5.
     */
    public static int moveFlags[];
    /**
     * Threshold growth per style, indexed by the playStyles value; the low table applies before
     * round 70, mid before 200 and high after.
     */
    public static int thresholdShiftLow[];
    public static int thresholdShiftMid[];
    public static int thresholdShiftHigh[];
    public static int roundCount;

    /**
     * Multiplies the seed by 125 modulo 2796203 and returns its absolute value minus one, so a
     * nonzero seed yields 0 to 2796201; callers reduce it modulo a small count to pick an option.
     */
    public static final int nextRandom()
    {
        seed = seed * 125 % 2796203;
        return Math.abs(seed) - 1;
    }

    private static int[] shuffleDeck()
    {
        int merged[] = new int[156];
        int cards[] = new int[156];
        // Three ordered copies of 0–51 to start from.
        for(int i = 0; i < 156; i++)
            cards[i] = i % 52;

        // Ten passes of interleaving and packet cutting mix the three decks together.
        for(int pass = 0; pass < 10; pass++)
        {
            // interleave the front half with the reversed back half
            for(int i = 0; i < 78; i++)
            {
                // For i = 0 this places cards[0] then cards[155], and for i = 1 it places cards[1]
                // then cards[154].
                merged[i << 1] = cards[i];
                merged[(i << 1) + 1] = cards[155 - i];
            }

            // refill from the end of the interleaved deck in packets of random size
            int pos = 0;
            do
            {
                if(pos >= 156)
                    break;
                int start = pos;
                // Packets hold 4 to 9 cards, trimmed so the last one ends exactly at 156.
                int count = Math.min(nextRandom() % 6 + 4, 156 - pos);
                // Each packet is a run from the back of merged, kept in order: with pos 0 and
                // count 7, cards[0..6] take merged[149..155].
                for(int k = 0; k < count; k++)
                    cards[pos + k] = merged[(156 - pos - count) + k];

                pos = start + count;
            } while(true);
        }

        return cards;
    }

    /**
     * Starts a new game with a fresh shuffle, round count 0 and seats 1–5 at 1000 chips, then
     * syncs GameCanvas's per-seat display values to those balances.
     */
    public static void initRound()
    {
        gameStarted = true;
        deck = shuffleDeck();
        GameCanvas.selectedTab = 0;
        roundCount = 0;
        balances[1] = 1000;
        balances[2] = 1000;
        balances[3] = 1000;
        balances[4] = 1000;
        balances[5] = 1000;
        int i = 0;
        while(++i < 6)
        {
            // Seat 5 always takes style 5, outside the random draw.
            if(i == 5)
            {
                playStyles[i] = i;
                break;
            }
            playStyles[i] = 0;
            // Redraws until the style differs from every earlier seat; with four seats and four
            // styles the result is an ordering of 1–4.
            while(playStyles[i] == 0)
            {
                playStyles[i] = nextRandom() % 4 + 1;
                // draw again if an earlier seat already has this style
                for(int other = 0; ++other < i;)
                    if(playStyles[i] == playStyles[other])
                        playStyles[i] = 0;
            }
        }
        for(int j = 0; ++j < 6;)
        {
            GameCanvas.pendingDelta[j] = 0;
            GameCanvas.prevValues[j] = balances[j];
        }
    }

    /**
     * Clears the last round and picks bets for seats 1–4 from balance and style. It then takes
     * each stake from seats 1–6 and reshuffles if needed.
     */
    public static void placeBets()
    {
        clearRound();
        isSurrendered = false;
        GameCanvas.splitHandActive = false;
        splitAces = false;
        isSplit = false;
        doubled = false;
        GameCanvas.canSplit = false;
        GameCanvas.canSurrender = false;
        GameCanvas.canDouble = false;
        // needsReset puts computer seats back to 10 chips once.
        if(needsReset)
        {
            needsReset = false;
            balances[1] = 10;
            balances[2] = 10;
            balances[3] = 10;
            balances[4] = 10;
        }
        GameCanvas.resetSlides();
        for(int i = 0; ++i < 5;)
        {
            // Seats holding 50 or more, or fewer than 10, bet by style weights; seats in between
            // bet 20 when above 20 chips, else 10.
            if(balances[i] >= 50 || balances[i] < 10)
            {
                int roll = nextRandom() % 10;
                if(roll < 5)
                    bets[i] = styleWeights[playStyles[i] - 1][0];
                else
                if(roll == 5 || roll == 6)
                    bets[i] = styleWeights[playStyles[i] - 1][1];
                else
                if(roll == 8 || roll == 7)
                    bets[i] = styleWeights[playStyles[i] - 1][2];
                else
                    bets[i] = styleWeights[playStyles[i] - 1][3];
            } else
            if(balances[i] > 20)
                bets[i] = 20;
            else
                bets[i] = 10;
            // Every styleWeights amount is 10, 20, 30 or 50, so each bet gets a chip index.
            switch(bets[i])
            {
            case 10:
                betChips[i] = 0;
                break;

            case 20:
                betChips[i] = 1;
                break;

            case 30:
                betChips[i] = 2;
                break;

            case 50:
                betChips[i] = 3;
                break;
            }
        }

        // Seats 1–6 pay their bet now unless seatStatus marks them 1 or 2; resolveBets restores
        // the balance of those same seats.
        for(int seat = 0; ++seat < 7;)
            if(GameCanvas.seatStatus[seat] != 1 && GameCanvas.seatStatus[seat] != 2)
                balances[seat] -= bets[seat];

        // Reshuffles once more than 70 of the 156 cards are used, and dealing restarts at index 0.
        if(deckIndex > 70)
        {
            deck = shuffleDeck();
            deckIndex = 0;
        }
    }

    /**
     * Resets the player's round options and zeros all seven hands, totals, sizes and outcomes;
     * addCard appends at handSizes, so this must run before dealing.
     */
    public static void clearRound()
    {
        isSurrendered = false;
        GameCanvas.splitHandActive = false;
        splitAces = false;
        isSplit = false;
        doubled = false;
        GameCanvas.canSplit = false;
        GameCanvas.canSurrender = false;
        GameCanvas.canDouble = false;
        for(int i = -1; ++i < 7;)
        {
            for(int j = -1; ++j < 12;)
                handCards[i][j] = 0;

            handTotals[i] = 0;
            handSizes[i] = 0;
            outcomes[i] = 0;
        }

    }

    /**
     * Takes half of seat 5's bet, rounded down: a bet of 30 costs 15.
     */
    public static void surrender()
    {
        isSurrendered = true;
        balances[5] -= bets[5] >> 1;
    }

    /**
     * Pays a second stake equal to the bet, doubles the bet and draws one card to seat 5 through
     * hit, so hit's card steering applies.
     */
    public static void doubleDown()
    {
        balances[5] -= bets[5];
        bets[5] *= 2;
        hit(5);
        doubled = true;
    }

    /**
     * Moves seat 5's second card to seat 6 and stakes seat 6 with an equal bet taken from seat 5's
     * balance.
     */
    public static void split()
    {
        if(cardValues[hand5Cards[handSizes[5] - 1] >> 2] == 11)
            splitAces = true;
        isSplit = true;
        GameCanvas.canSplit = false;
        // The pre-decrement reads the last card of hand 5 and appends it to hand 6.
        handCards[6][handSizes[6]++] = handCards[5][--handSizes[5]];
        bets[6] = bets[5];
        balances[5] -= bets[6];
    }

    /**
     * Deals a round: two cards to seat 5, the dealer's hand drawn to 17 or more, then cards to
     * computer seats 4 down to 1. The dealer finishes first, so each computer seat's drawing can
     * compare against the final dealer total.
     */
    public static void playRound()
    {
        boolean stackDeal = false;
        updateThresholds(++roundCount);
        // A stacked deal happens only on every third round, and then on one roll in 15.
        if(roundCount % 3 == 0 && nextRandom() % 15 == 0)
            stackDeal = true;
        // Makes the player's first card a 10 or an ace.
        if(stackDeal)
            arrangeDeck(10, true);
        addCard(5);
        // If the next card would not make 21 with the first, e.g. a king followed by a 7, a card
        // of the missing value is swapped to the top.
        if(stackDeal && (handTotals[5] == 10 && cardValues[deck[deckIndex] >> 2] != 11 || cardValues[deck[deckIndex] >> 2] != 10 && handTotals[5] == 11))
        {
            // bring a card that makes 21 to the top, searching from the bottom
            for(int pos = 156; --pos > deckIndex;)
                if(handTotals[5] == 10 && cardValues[deck[pos] >> 2] == 11 || cardValues[deck[pos] >> 2] == 10 && handTotals[5] == 11)
                {
                    int card = deck[deckIndex];
                    deck[deckIndex] = deck[pos];
                    deck[pos] = card;
                    break;
                }
        }
        // Brings the first later card with the same value as seat 5's first card to the top, so
        // the player gets a pair by value.
        if(preferMatchingRank)
        {
            for(int pos = deckIndex; ++pos < 156;)
                if(cardValues[deck[pos] >> 2] == cardValues[hand5Cards[0] >> 2])
                {
                    int card = deck[deckIndex];
                    deck[deckIndex] = deck[pos];
                    deck[pos] = card;
                    break;
                }
        }
        addCard(5);
        // Split is offered on equal values, so a king and a ten qualify.
        if(cardValues[hand5Cards[handSizes[5] - 1] >> 2] == cardValues[hand5Cards[handSizes[5] - 2] >> 2])
            GameCanvas.canSplit = true;
        if(handTotals[5] < 21 && !isSplit)
            GameCanvas.canDouble = true;
        // Puts the next ace on top so it becomes the dealer's first card.
        if(preferAces)
        {
            for(int pos = deckIndex; ++pos < 156;)
                if(cardValues[deck[pos] >> 2] == 11)
                {
                    int card = deck[deckIndex];
                    deck[deckIndex] = deck[pos];
                    deck[pos] = card;
                    break;
                }
        }
        addCard(0);
        // A dealer ace showing allows surrender.
        if(cardValues[dealerCards[0] >> 2] == 11)
            GameCanvas.canSurrender = true;
        // The do-while draws at least one more card, so the dealer always holds two or more.
        do
            addCard(0);
        while(handTotals[0] < 17);
        // Computer seats act last, each starting with one card.
        for(int i = 5; --i > 0;)
        {
            addCard(i);
            // With flag 0 and the dealer at 21 or less, cards are arranged so the seat busts or
            // ends below the dealer. If the dealer busted, the seat draws to 21 or more with
            // busting cards moved up.
            if(moveFlags[i] == 0)
            {
                if(handTotals[0] <= 21)
                {
                    // Modes 0 and 2 move a busting card up once the total exceeds 11 or 13; mode 1
                    // keeps the next card below the dealer total and stands when it cannot.
                    int mode = nextRandom() % 3;
                    do
                    {
label3:
                        {
                            if(mode % 2 == 0)
                            {
                                if(handTotals[i] > 11 + mode && cardValues[deck[deckIndex] >> 2] + handTotals[i] <= 21)
                                {
                                    int pos = deckIndex;
                                    do
                                    {
                                        // No busting card remains, so label3 is left and the
                                        // current top card is drawn.
                                        if(++pos >= 156)
                                            break label3;
                                    } while(cardValues[deck[pos] >> 2] + handTotals[i] <= 21);
                                    int card = deck[deckIndex];
                                    deck[deckIndex] = deck[pos];
                                    deck[pos] = card;
                                }
                            } else
                            if(cardValues[deck[deckIndex] >> 2] + handTotals[i] > handTotals[0])
                            {
                                int pos = deckIndex;
                                while(++pos < 156)
                                    if(cardValues[deck[pos] >> 2] + handTotals[i] < handTotals[0])
                                    {
                                        int card = deck[deckIndex];
                                        deck[deckIndex] = deck[pos];
                                        deck[pos] = card;
                                        break;
                                    }
                                // The top card would still pass the dealer's total, so this break
                                // leaves the do-while and the seat stands.
                                if(cardValues[deck[deckIndex] >> 2] > handTotals[0] - handTotals[i])
                                    break;
                            }
                        }
                        addCard(i);
                    } while(handTotals[i] < 15);
                    continue;
                }
                do
                {
label4:
                    {
                        if(handTotals[i] > 15 && cardValues[deck[deckIndex] >> 2] <= 21 - handTotals[i])
                        {
                            int pos = deckIndex;
                            do
                            {
                                // No card that busts is left, so the current top card is drawn.
                                if(++pos >= 156)
                                    break label4;
                            } while(cardValues[deck[pos] >> 2] <= 21 - handTotals[i]);
                            int card = deck[deckIndex];
                            deck[deckIndex] = deck[pos];
                            deck[pos] = card;
                        }
                    }
                    addCard(i);
                } while(handTotals[i] < 21);
                continue;
            }
            // With flag 1 and a standing dealer, the seat looks for a card larger than its gap to
            // the dealer and draws until it reaches the dealer's total. It stops early at 15 or
            // more if the top card still busts. Against a busted dealer it draws past 15.
            if(moveFlags[i] == 1)
            {
                if(handTotals[0] <= 21)
                {
                    do
                    {
                        if(cardValues[deck[deckIndex] >> 2] + handTotals[i] > 21 || cardValues[deck[deckIndex] >> 2] < handTotals[0] - handTotals[i])
                        {
                            int pos = deckIndex;
                            while(++pos < 156) 
                                if(cardValues[deck[pos] >> 2] > handTotals[0] - handTotals[i] && cardValues[deck[deckIndex] >> 2] + handTotals[i] < 21)
                                {
                                    int card = deck[deckIndex];
                                    deck[deckIndex] = deck[pos];
                                    deck[pos] = card;
                                    break;
                                }
                            if(cardValues[deck[deckIndex] >> 2] + handTotals[i] > 21 && handTotals[i] >= 15)
                                break;
                        }
                        addCard(i);
                    } while(handTotals[i] < handTotals[0]);
                    continue;
                }
                do
                    addCard(i);
                while(handTotals[i] <= 15);
                continue;
            }
            // Flag 3 draws to at least 15 without moving any cards.
            if(moveFlags[i] == 3)
            {
                do
                    addCard(i);
                while(handTotals[i] < 15);
            }
        }

    }

    /**
     * Draws one card for seat i; a hand already over 21 gets no card and only resets tab state 1.
     */
    public static void hit(int i)
    {
        if(handTotals[i] > 21)
        {
            GameCanvas.tabStates[1] = 0;
            return;
        }
        // With seat 5's flag at 1, a top card that would bust is swapped with the first later card
        // that keeps the total at 21 or under. Above 18 this happens on two rolls in three, and
        // the flag is seat 5's even when i is 6.
        if(moveFlags[5] == 1 && (handTotals[i] <= 18 || nextRandom() % 3 != 0) && cardValues[deck[deckIndex] >> 2] + handTotals[i] > 21)
        {
            int pos = deckIndex;
            do
            {
                if(++pos >= 156)
                    break;
                if(cardValues[deck[pos] >> 2] + handTotals[i] <= 21)
                {
                    int card = deck[deckIndex];
                    deck[deckIndex] = deck[pos];
                    deck[pos] = card;
                    break;
                }
            } while(true);
        }
        addCard(i);
        // Only the player's hands get a card layout and a slide reset on GameCanvas.
        if(i == 5 || i == 6)
        {
            GameCanvas.layoutCard(i, handSizes[i] - 1);
            GameCanvas.restPos[0] = GameCanvas.cardPositions[i][handSizes[i] - 1][0];
            GameCanvas.restPos[1] = GameCanvas.cardPositions[i][handSizes[i] - 1][1];
            GameCanvas.slideDeltaY = 0;
            GameCanvas.slideDeltaX = 0;
        }
    }

    /**
     * Appends the top card to seat i, advances deckIndex and recomputes the total from scratch,
     * counting aces as 11 first.
     */
    private static void addCard(int i)
    {
        handTotals[i] = 0;
        handCards[i][handSizes[i]++] = deck[deckIndex++];
        for(int n = -1; ++n < handSizes[i];)
            handTotals[i] += cardValues[handCards[i][n] >> 2];

        // count aces as 1 while the hand is over 21
        int lastAce = -1;
        // Each ace found while the total is still over 21 drops 10: A, A, 9 sums to 31, the first
        // ace brings it to 21 and the second stays at 11.
        for(int n = -1; ++n < handSizes[i];)
            if(n != lastAce && cardValues[handCards[i][n] >> 2] == 11 && handTotals[i] > 21)
            {
                lastAce = n;
                handTotals[i] -= 10;
            }

    }

    /**
     * With atLeast, a top card below limit is swapped with the card nearest the bottom that is at
     * least limit. Otherwise, a top card above limit is swapped with the nearest-bottom card
     * strictly below it. The deck is unchanged if no such card exists.
     */
    private static void arrangeDeck(int limit, boolean atLeast)
    {
        if(atLeast)
        {
            if(cardValues[deck[deckIndex] >> 2] < limit)
            {
                for(int pos = 156; --pos > deckIndex;)
                    if(cardValues[deck[pos] >> 2] >= limit)
                    {
                        int card = deck[deckIndex];
                        deck[deckIndex] = deck[pos];
                        deck[pos] = card;
                        return;
                    }
            }
        } else
        if(cardValues[deck[deckIndex] >> 2] > limit)
        {
            for(int pos = 156; --pos > deckIndex;)
                if(cardValues[deck[pos] >> 2] < limit)
                {
                    int card = deck[deckIndex];
                    deck[deckIndex] = deck[pos];
                    deck[pos] = card;
                    return;
                }
        }
    }

    /**
     * Settles each hand against the dealer after copying totals and balances. Stakes were taken
     * earlier, so a win adds twice the bet, a push returns the bet and a loss adds nothing.
     */
    public static void resolveBets()
    {
        // soundId stays -1 unless seat 5, or seat 6 while its split hand is shown, sets it: 1 with
        // a win, 2 with a loss, 3 with a push, 4 with a natural.
        GameCanvas.soundId = -1;
        int savedBalances[] = new int[7];
        int savedTotals[] = new int[7];
        System.arraycopy(handTotals, 0, savedTotals, 0, handTotals.length);
        System.arraycopy(balances, 0, savedBalances, 0, balances.length);
        // Seat 0 is handled first: a dealer bust sets its total to 0, so every later hand at 21 or
        // less beats it.
        for(int i = -1; ++i < seatCount - (!isSplit ? 1 : 0);)
            if(handTotals[i] > 21)
            {
                handTotals[i] = 0;
                if(i == 5 || GameCanvas.splitHandActive && isSplit && i == 6)
                    GameCanvas.soundId = 2;
                outcomes[i] = 2;
            } else
            if((i == 5 || i == 6) && handTotals[0] == 21 && handSizes[0] == 2)
            {
                if(handTotals[i] == 21 && handSizes[i] == 2 && !isSplit)
                {
                    GameCanvas.soundId = 3;
                    balances[i] += bets[i];
                    outcomes[0] = 0;
                    outcomes[i] = 0;
                } else
                {
                    GameCanvas.soundId = 2;
                    outcomes[0] = 1;
                    outcomes[i] = 2;
                }
                // A surrendered seat 5 gets its bet back here.
                if(isSurrendered && i == 5)
                    balances[i] += bets[i];
            } else
            {
                if(handSizes[i] == 2 && handTotals[i] == 21)
                    if(i == 5 && !isSplit)
                    {
                        // An unsplit natural on seat 5 pays 3:2 on top of the stake, so a bet of
                        // 20 returns 50.
                        balances[i] += (bets[i] * 5) / 2;
                        outcomes[i] = 3;
                        GameCanvas.soundId = 4;
                    } else
                    if(i >= 0 && i < 5)
                    {
                        // Computer naturals push against a dealer natural, otherwise they pay 3:2
                        // like seat 5's.
                        if(handTotals[0] == 21 && handSizes[0] == 2)
                        {
                            balances[i] += bets[i];
                            outcomes[i] = 0;
                        } else
                        {
                            balances[i] += (bets[i] * 5) / 2;
                            outcomes[i] = 1;
                        }
                    } else
                    if((i == 6 || i == 5) && handTotals[0] == 21 && isSplit)
                    {
                        if(i == 5 || GameCanvas.splitHandActive && i == 6)
                            GameCanvas.soundId = 3;
                        // A two-card 21 on a split hand is not paid as a natural: against any
                        // dealer 21 it pushes.
                        balances[i] += bets[i];
                        outcomes[i] = 0;
                    } else
                    {
                        // Otherwise the split hand's 21 wins like an ordinary hand.
                        balances[i] += bets[i] * 2;
                        outcomes[i] = 1;
                        if(i == 5 || GameCanvas.splitHandActive && isSplit && i == 6)
                            GameCanvas.soundId = 1;
                    }
                else
                if(handTotals[i] > handTotals[0])
                {
                    balances[i] += bets[i] * 2;
                    if(i == 5 || GameCanvas.splitHandActive && isSplit && i == 6)
                        GameCanvas.soundId = 1;
                    outcomes[i] = 1;
                } else
                if(handTotals[i] < handTotals[0])
                {
                    if(i == 5 || GameCanvas.splitHandActive && isSplit && i == 6)
                        GameCanvas.soundId = 2;
                    outcomes[i] = 2;
                } else
                {
                    if(i == 5 || GameCanvas.splitHandActive && isSplit && i == 6)
                        GameCanvas.soundId = 3;
                    // Equal totals push, except that a dealer natural beats a plain 21.
                    if(handTotals[0] == 21 && handSizes[0] == 2)
                        outcomes[i] = 2;
                    else
                    {
                        balances[i] += bets[i];
                        outcomes[i] = 0;
                    }
                }
                // Seats marked 1 or 2 paid no stake, so their balance is put back.
                if(GameCanvas.seatStatus[i] == 1 || GameCanvas.seatStatus[i] == 2)
                    balances[i] = savedBalances[i];
            }

        // Bust totals were zeroed only for comparison, so the real totals are restored.
        System.arraycopy(savedTotals, 0, handTotals, 0, savedTotals.length);
        // While the split hand is being settled, seats 0–5 return to their balances from before
        // this call, and only seat 6's result is added to seat 5.
        if(GameCanvas.splitHandActive && isSplit)
        {
            System.arraycopy(savedBalances, 0, balances, 0, balances.length - 1);
            balances[5] += balances[6];
        }
        // Seat 6 keeps no balance between calls.
        balances[6] = 0;
    }

    /**
     * Recomputes each seat's threshold from round i and style, then sets moveFlags. For style 4
     * the threshold is 1000 + 800·35/70 = 1400 at round 35 and 1800 − 400·100/200 = 1600 at round
     * 100.
     */
    private static void updateThresholds(int i)
    {
        for(int j = 0; ++j < 6;)
        {
            if(i < 70)
                thresholds[j] = 1000 + (thresholdShiftLow[playStyles[j]] * i) / 70;
            else
            if(i < 200)
                thresholds[j] = (1000 + thresholdShiftLow[playStyles[j]]) + (thresholdShiftMid[playStyles[j]] * i) / 200;
            else
                thresholds[j] = (1000 + thresholdShiftMid[playStyles[j]]) + (thresholdShiftHigh[playStyles[j]] * i) / 400;
            // Seats 1–4 get a balance-based flag only on odd rounds while their SpinScreen slot is
            // not ready. Seat 5 always gets one unless it is past round 400 with slot 4 ready.
            // Every other case gets 3.
            if((j == 5 || j != 5 && !SpinScreen.slotReady[j - 1] && i % 2 != 0) && (j != 5 || i <= 400 || !SpinScreen.slotReady[4]))
                if(balances[j] > thresholds[j])
                    moveFlags[j] = 0;
                else
                    moveFlags[j] = 1;
            else
                moveFlags[j] = 3;
        }

        // Seat 5's flag becomes 1 on one roll in three unless it is 3.
        if(moveFlags[5] != 3 && nextRandom() % 3 == 0)
            moveFlags[5] = 1;
    }

    /**
     * Seeds nextRandom from the clock, allocates every array and links handCards to the per-hand
     * arrays.
     */
    static 
    {
        // A seed that is a multiple of the modulus would make every later step 0, so such seeds
        // are drawn again.
        do
            seed = (int)Math.abs(System.currentTimeMillis());
        while(seed % 2796203 == 0);
        deck = new int[156];
        hand5Cards = new int[12];
        hand6Cards = new int[12];
        dealerCards = new int[12];
        hand1Cards = new int[12];
        hand2Cards = new int[12];
        hand3Cards = new int[12];
        hand4Cards = new int[12];
        handCards = (new int[][] {
            dealerCards, hand1Cards, hand2Cards, hand3Cards, hand4Cards, hand5Cards, hand6Cards
        });
        seatCount = 7;
        deckIndex = 0;
        balances = new int[7];
        bets = new int[7];
        handTotals = new int[7];
        betChips = new int[7];
        gameStarted = false;
        playStyles = new int[7];
        handSizes = new int[7];
        outcomes = new int[7];
        thresholds = new int[7];
        moveFlags = new int[7];
        // Indexed by the playStyles value 1–5.
        thresholdShiftLow = (new int[] {
            0, -1000, 0, 500, 800, 2000, 0
        });
        thresholdShiftMid = (new int[] {
            0, -5000, -1300, -300, -400, 3000, 0
        });
        thresholdShiftHigh = (new int[] {
            0, -5000, -5000, -2000, -2000, 7000, 0
        });
    }
}
