/*
 * Drives all display and key input of a card-table game on a full-screen MIDP Canvas. A render
 * thread asks for repaints, and each paint first applies any pending change between the
 * out-of-game screens and hands one queued key to the menu screens. It then draws either a menu
 * screen or the table. Inside the game the integer ctlScreen selects the phase: 1 picks a chip
 * bet, 2 animates the deal, 3 lets the player act through the action tabs, 5 shows the result, 4
 * morphs the tabs back to the chip row, and 6 shows the bonus slot shop. Most phase changes go
 * through setScreen, and drawTable calls handleTurn every frame to turn the latest key press into
 * BlackjackGame moves. Nearly all state is static and shared by the paint callback, the key
 * callbacks and the render thread, and every animation advances one step per painted frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ScreenLayout, Runnable, GameConstants {

    /**
     * Ends the render loop in run once it is true; the loop checks it only after each wait
     * returns.
     */
    public static boolean STOPPED;
    public static int taskId;
    public static Thread renderThread;
    /**
     * Handshake between run and paint. 0 means run has asked for a repaint, 1 means paint is
     * drawing a frame, and 2 means the frame is done. paint draws only when it sees 0, and run
     * skips a repaint while it sees 1. It is volatile because run reads it outside the lock.
     */
    public static volatile int paintState;
    /**
     * Set by run when it found a paint still at state 1. paint's finally block then notifies the
     * render thread, so the skipped repaint is retried at once instead of after the next 50 ms
     * wait.
     */
    public static boolean paintBusy;
    /**
     * Set by signalRender and cleared when a frame ends. While it is true, run does not wait, and
     * paint draws even if animation is off.
     */
    public static boolean repaintPending;
    public static boolean animated;
    /**
     * One-deep key buffers for the menu screens. keyPending with keyCode holds the press that
     * paint handles next, and keyQueued with queuedKey holds one more; a third press before paint
     * runs overwrites queuedKey. The release fields below mirror this for key releases.
     */
    public static int queuedKey;
    public static int pendingRelease;
    public static int queuedRelease;
    public static boolean keyQueued;
    public static boolean releaseQueued;
    public static boolean keyPending;
    public static boolean releasePending;
    public static GameCanvas instance;
    public static boolean inGame;
    /**
     * Screen that ctlScreen should become. applyScreen repeats its leave and enter steps until the
     * two match, so setting only this field defers the switch to the next painted frame.
     */
    public static int currentMode;
    public static int MAXODEPTH = 8;
    /**
     * Tab sprites indexed by row and state, where the state is a tabStates value from 0 to 3.
     * drawTabs draws rows 0 to 6 as the table tabs and rows 7 to 10 as the chip tabs, and drawShop
     * uses row 11 for the preview button.
     */
    public static Image[][] images;
    /**
     * Each morph element holds either an Image or an int[] of 25-pixel-wide ARGB rows, and every
     * draw site tests which one with instanceof.
     */
    public static Object[] indicatorFrames;
    public static Object[] previewFrames;
    public static Object[][] btnFrames = new Object[4][];
    public static Object[][] tabMorphs;
    /**
     * Four recoloured copies of the digit strip built in loadImages; drawNumber's imgType chooses
     * the copy.
     */
    public static Image[] digitImages = new Image[4];
    /**
     * Entries 0 to 3 are the seat portraits and entries 4 to 7 are darker copies of the same
     * images, made by tinting towards black.
     */
    public static Image[] portraits = new Image[8];
    public static int tabFrame;
    public static boolean drawing;
    public static int backgroundColor = 0xFF000000;
    /**
     * Per-tab state: 0 disabled, 1 normal, 2 selected, 3 pressed. Indexes 0 to 6 are table tabs
     * and 7 to 10 chip tabs. lastTabStates holds what was last drawn, and a pressed entry is held
     * there for several frames before the tab's action fires.
     */
    public static int tabStates[] = new int[11];
    public static int lastTabStates[] = new int[11];
    /**
     * Negative values are the out-of-game screens, handled in applyScreen and renderFrame;
     * positive values are the in-game phases that setScreen switches between.
     */
    public static int ctlScreen;
    public static boolean paused;
    public long pauseStart;
    public static int shopTick;
    public static Graphics offGraphics;
    public static Image offImage;
    /**
     * Item reselected when the shop opens with no pending offer, or when the player moves up from
     * the preview button.
     */
    public static int lastShopItem = 1;
    public static int previewTick;
    public static int soundId;
    public static boolean resultSoundPlayed;
    public static long elapsed;
    public static int tabMorphFrame = 0;
    /**
     * Per-seat status: 0 plays normally, 1 marks a seat whose balance fell below 10 and is offered
     * in the shop, and 2 marks a seat whose bonus slot is already ready. Seats with a non-zero
     * status are not dealt cards.
     */
    public static int seatStatus[] = new int[7];
    /**
     * One-based list of seats in the order their balance fell below 10; entries 1 to itemCount are
     * in use and drawShop reads shopOrder[i + 1].
     */
    public static int shopOrder[] = new int[7];
    public static int itemCount = 0;
    public static int swayTick;
    public int zigzagIndex;
    public static boolean allReady;
    /**
     * Each card's flight from the deck in percent, from 0 to 100. A negative value means the card
     * is still waiting its turn; setScreen staggers these in steps of 10.
     */
    public static int dealProgress[][] = new int[7][12];
    public static boolean allFull = true;
    /**
     * Distance from the deck origin (57, 20) to each card's deal target. It is filled once, while
     * the value is still 0, and the drawn position is origin plus delta times progress / 100.
     */
    public static int cardDeltaX[][] = new int[7][12];
    public static int cardDeltaY[][] = new int[7][12];
    /**
     * Frame sequence for the header sway image, rising to 4 and falling back so the animation
     * loops without a jump.
     */
    public static int offsets[] = { 0, 1, 2, 3, 4, 3, 2, 1 };
    public static boolean cardSoundPlayed;
    public static int flipSteps[] = new int[4];
    public static int dealerFlipSteps[] = new int[2];
    /**
     * cardPositions is the slot layout where each card should rest, and drawnPositions is where it
     * was last drawn; (0, 0) there means "never drawn", so no slide is started. drawnOffsetX/Y
     * hold the distance still to cover towards the slot.
     */
    public static int cardPositions[][][] = new int[7][12][2];
    public static int drawnPositions[][][] = new int[7][12][2];
    public static int drawnOffsetX[][] = new int[7][12];
    public static int drawnOffsetY[][] = new int[7][12];
    public static int dealTargets[][][] = new int[7][12][2];
    public static int dealPositions[][][] = new int[7][12][2];
    public static boolean settled = true;
    public static boolean cardsPlaced = true;
    /**
     * The newest hit card slides from the deck at (57, 20) towards restPos, and slidePos is where
     * it currently is; once the two match, both are reset to the deck origin.
     */
    public static int restPos[] = new int[2];
    public static int slidePos[] = new int[2];
    public static int slideDeltaX;
    public static int slideDeltaY;
    public static int slideProgress;
    public int layoutSide;
    /**
     * Balance shown for each seat. It trails the real balance by pendingDelta, which drawBoard
     * shrinks a few units per frame so changes count up or down on screen.
     */
    public static int prevValues[] = new int[7];
    public static int pendingDelta[] = new int[7];
    public boolean increasing[] = new boolean[7];
    public static int indicatorCount;
    public static int indicatorBlinks;
    public static int indicatorStep;
    public static long indicatorTime;
    public static int flipCounter = 0;
    public static boolean canDouble;
    public static boolean canSurrender;
    public static boolean canSplit;
    public static boolean shopAvailable;
    public static boolean hasOffer;
    public static int selectedTab;
    public static int selectedItem;
    public static boolean splitHandActive;
    public static boolean pictureShown;
    public static int timeOut;
    public static boolean exiting;
    public static int lastChip;
    public static int savedScreen;
    public static int prevScreen;
    public static int turn;
    public static long resultStart;
    /**
     * Order in which seats receive cards during the deal, ending with seat 0.
     */
    public static int dealOrder[] = { 2, 1, 5, 4, 3, 0 };
    public static boolean pendingReset;
    public static int keyCode;
    public static int gameKeyDown;
    public static int gameKey;
    /**
     * Number of frames after a screen change during which keyPressed ignores input. applyScreen
     * sets it to 3, and paint counts it down once per frame.
     */
    public static int keyBlockFrames;
    /**
     * While pulseCount is 9 or more, drawAmount draws the price untinted. handleTurn sets it to 0
     * to start a red pulse, and to 10 to stop one.
     */
    public static int pulseCount = 10;
    public static int sparkTick;
    /**
     * One row per orbiting star, each holding 10 particles of 5 ints; drawSparks walks a row from
     * its end.
     */
    public static int sparkStar[][] = new int[2][50];
    public static long[] crcTable = new long[256];

    static {
        final int quantity[] = { 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0 };
    }

    // CRC-32 lookup table used when a recoloured PNG palette is written back
    static {
        // Each entry is the byte value n pushed through eight rounds of shifting right and,
        // whenever the bit shifted out was 1, xoring in the reflected CRC-32 polynomial.
        int n, k;
        long c;
        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (0xedb88320L ^ (c >> 1)) : (c >> 1);
            }
            crcTable[n] = c;
        }
    }

    /**
     * taskId is set to -1 before the thread starts, so run takes the render-loop branch instead of
     * running a task.
     */
    public GameCanvas(boolean animated) {
        instance = this;
        setFullScreenMode(true);
        ctlScreen = 0;
        GameCanvas.animated = animated;
        taskId = -1;
        instance = this;
        (renderThread = new Thread(this)).start();
    }

    /**
     * Advances App.loadProgress and requests a repaint, so a long load can show its progress
     * between steps.
     */
    static final public void refresh() {
        App.loadProgress++;
        signalRender();
    }

    /**
     * Sets flag bits on two resource-slot ranges and then lets ResourceCache.reset act on them. An
     * exception from reset is swallowed, so callers continue even if the reset fails.
     */
    public static void flush() {
        ResourceCache.orSlotFlagRange(4128838, 2);
        ResourceCache.orSlotFlagRange(3080278, 2);
        try {
            ResourceCache.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Flags more slot ranges than flush and resets the cache, then sleeps half a second. Unlike
     * flush, any exception reaches the caller.
     */
    public static void releaseAll() throws Exception {
        ResourceCache.orSlotFlagRange(458886, 3);
        ResourceCache.orSlotFlagRange(4128838, 3);
        ResourceCache.orSlotFlagRange(327822, 3);
        ResourceCache.orSlotFlagRange(3080278, 3);
        ResourceCache.orSlotFlag(69, 3);

        ResourceCache.orSlotFlagRange(458886, 3);
        ResourceCache.orSlotFlagRange(1835027, 3);
        ResourceCache.orSlotFlagRange(196673, 3);
        ResourceCache.orSlotFlagRange(148, 3);

        ResourceCache.reset();
        Thread.sleep(500);
    }

    /**
     * Slot flags are set before ResourceCache.reset and the images are read after it, so the order
     * of these calls matters. refresh is called between steps to advance the load progress.
     */
    public static void loadImages() throws Exception {
        App.initAudio();
        refresh();
        try {
            ResourceCache.setSlotFlagRange(196681, 1);

            ResourceCache.setSlotFlags(77, 1);
            ResourceCache.setSlotFlags(78, 1);

            ResourceCache.setSlotFlags(69, 1);
            ResourceCache.setSlotFlags(55, 1);
            ResourceCache.reset();

            // Each portrait is tinted towards black with amount 140, which moves every palette
            // channel 140/256 of the way to 0; for example, a channel of 200 becomes 0 + 200 * 116
            // >> 8 = 90. btnFrames[l] is then a morph between the plain and the darkened portrait.
            // An exception stops the loop, but the digit strips below still load.
            for (int l = 0; l < 4; l++) {
                portraits[l] = ResourceCache.getImage(196681 + l);
                byte[] imageBytes = ResourceCache.getBytes(196681 + l);
                applyTint(imageBytes, 0xff000000, 140);
                portraits[l + 4] = Image.createImage(imageBytes, 0, imageBytes.length);
                drawing = true;
                btnFrames[l] = RippleScreen.buildOutlineMorph(portraits[l], portraits[l + 4], 2);
                drawing = false;

                refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With amount 256, applyTint sets every palette entry to exactly the given colour. Each
        // tint therefore overwrites the previous one, and the order of the three recolourings does
        // not matter; digitImages[0] keeps the original palette.
        byte[] digits = ResourceCache.getBytes(77);

        digitImages[0] = Image.createImage(digits, 0, digits.length);
        applyTint(digits, 0x00ffff00, 256);
        digitImages[1] = Image.createImage(digits, 0, digits.length);
        applyTint(digits, 0x00ff0000, 256);
        digitImages[2] = Image.createImage(digits, 0, digits.length);
        applyTint(digits, 0x0000ffff, 256);
        digitImages[3] = Image.createImage(digits, 0, digits.length);

        refresh();
        ResourceCache.collectGarbage();
    }

    /**
     * Rows 0 to 6 take ids 86 to 113 in groups of four, one id per tab state, with a refresh after
     * each row. Rows 7 to 11 take ids 114 to 133.
     */
    public static void loadSprites() {
        images = new Image[12][4];
        int n = -1;
        for (int row = -1; ++row < 7;) {
            for (int state = -1; ++state < 4;) {
                images[row][state] = ResourceCache.getImage(86 + ++n);
            }
            refresh();
        }
        n = -1;
        for (int row = 6; ++row < 12;) {
            for (int state = -1; ++state < 4;) {
                images[row][state] = ResourceCache.getImage(114 + ++n);
            }
        }
        refresh();

        drawing = true;
        indicatorFrames = RippleScreen.buildOutlineMorph(images[5][1], ResourceCache.getImage(133), 2);
        drawing = false;
    }

    /**
     * Builds one morph per slot 0 to 3, from the chip-tab image in row n + 7 to the action-tab
     * image in row n, each in its current state. The assignment inside the call forces tab 1 to
     * state 2 (selected) before its image is read; other tabs keep their states.
     */
    private static void buildTabMorphs() {
        drawing = true;
        tabMorphs = new Object[4][];
        int n = -1;
        while (++n < 4) {
            tabMorphs[n] = RippleScreen.buildOutlineMorph(images[n + 7][tabStates[n + 7]],
                    images[n][tabStates[n] = n == 1 ? 2 : tabStates[n]], 2);
        }
        ResourceCache.collectGarbage();
        drawing = false;
    }

    /**
     * App.destroying stops all drawing. A frame runs only when animation is on or a repaint was
     * asked for, the handshake is at 0, and the game is not paused.
     */
    public final void paint(Graphics graphics) {
        if (App.destroying) {
            return;
        }

        if ((animated || repaintPending) && paintState == 0 && !paused) {
            try {
                // Claiming the frame under the render thread's lock makes run see state 1 and skip
                // issuing another repaint while this one draws.
                synchronized (renderThread) {
                    paintState = 1;
                }
                applyScreen();

                // A press held in the one-deep queue moves up only after the previous press was
                // handled, so at most one menu key is handled per frame.
                if (!keyPending && keyQueued) {
                    keyPending = true;
                    keyQueued = false;
                    keyCode = queuedKey;
                }

                if (keyPending) {
                    handleMenuKey(keyCode, mapKey(keyCode));
                    keyPending = false;
                }

                // renderFrame may throw. The catch below swallows any Throwable so that the
                // finally block always releases the handshake; otherwise paintState would stay at
                // 1 and run would never repaint again.
                renderFrame(graphics);

                if (keyBlockFrames > 0) {
                    keyBlockFrames--;
                }

                if (!releasePending && releaseQueued) {
                    releasePending = true;
                    releaseQueued = false;
                    pendingRelease = queuedRelease;
                }

                if (releasePending) {
                    mapKey(pendingRelease);
                    releasePending = false;
                }
            } catch (Throwable tw) {
            } finally {
                synchronized (renderThread) {
                    repaintPending = false;
                    paintState = 2;

                    // If run skipped a repaint while this frame was drawing, it is woken now
                    // instead of waiting for its next timeout.
                    if (paintBusy && !repaintPending) {
                        Thread.yield();
                        renderThread.notify();
                    }
                }
            }
        }

        // Runs on every paint, even when no frame was drawn, and leaves a one-pixel black row
        // under the 204-pixel play area.
        graphics.setClip(0, 0, 176, 205);
        graphics.setColor(0);
        graphics.fillRect(0, 204, 176, 1);
    }

    /**
     * Records when the pause began, so showNotify can move the result timer forward by the time
     * spent in the background.
     */
    public final void hideNotify() {
        paused = true;
        pauseStart = System.currentTimeMillis();
        App.stopMusic();

        // Only the menu screen (-2) needs extra work on pause.
        switch (ctlScreen) {
        case -2:
            RippleScreen.checkMenuState();
            break;
        default:
            break;
        }
    }

    /**
     * Indicates to game that it has entered the foreground and
     * should resume.
     */
    public final void showNotify() {
        // Moving resultStart by the paused time keeps drawResult from jumping ahead. For example,
        // a 3000 ms pause adds 3000 to resultStart, so elapsed resumes where it stopped.
        paused = false;
        resultStart += System.currentTimeMillis() - pauseStart;
    }

    /**
     * Draws the table picture, then the tabs, then lets handleTurn act on input, and only then
     * draws the board, so the board reflects this frame's move. While the shop builds its snapshot
     * into offGraphics, the table image is drawn even if not yet loaded, because getImage is
     * called either way.
     */
    private void drawTable(Graphics graphics) {
        resetClip(graphics);
        final boolean tableLoaded = ResourceCache.isLoaded(69);

        if (!pictureShown) {
            if (tableLoaded || graphics == offGraphics) {
                graphics.drawImage(ResourceCache.getImage(69), 0, 0, 0);
            }
            // After a split, a hand still holding one card gets its second card automatically once
            // the slide animations have finished. Hand 5 is filled while the first hand is active
            // and hand 6 while the split hand is active.
            if (BlackjackGame.isSplit && cardsPlaced && settled) {
                if (BlackjackGame.handSizes[5] == 1 && !splitHandActive) {
                    BlackjackGame.hit(5);
                }
                if (BlackjackGame.handSizes[6] == 1 && splitHandActive) {
                    BlackjackGame.hit(6);
                }
            }
        }
        if (!pictureShown) {
            drawTabs(graphics, ctlScreen);
        }
        handleTurn();
        if (!pictureShown && tableLoaded) {
            drawBoard(graphics);
        }
    }

    /**
     * Draws the bonus slot selection screen, or the running slot game.
     *
     * @param g - the object Graphics.
     */
    private static void drawShop(Graphics g) {
        // sway runs 4, 3, 2, 1, 0, 1, 2, 3 and repeats, each value held for two frames because
        // shopTick is halved; it moves the sparks. Remembering a non-zero selection lets moving up
        // from the preview button return to it.
        resetClip(g);
        int sway = Math.abs((++shopTick >> 1) % 8 - 4);
        if (selectedItem != 0) {
            lastShopItem = selectedItem;
        }

        // offImage already holds the table as drawn when the shop opened, so it is blitted instead
        // of redrawing the table. The blit is skipped when drawShop is itself rendering into
        // offGraphics.
        if ((SpinScreen.state == 2 || !pictureShown) && g != offGraphics) {
            g.drawImage(offImage, 0, 0, 0);
        }
        if (pictureShown) {
            try {
                SpinScreen.paint(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Items are spread over a row centred on the 176-pixel screen. With 2 items, width = 2 *
        // (32 + 12) = 88 and startX = 44.
        int width = itemCount * (32 + (24 / itemCount));
        int startX = (176 - width) / 2;
        // The two end pieces of the frame move 10 pixels outward for each item beyond two, and the
        // loop below fills the gap with middle pieces.
        g.drawImage(ResourceCache.getImage(144), 21 - (itemCount > 2 ? (10 * (itemCount - 2)) : 0), 30, 0);
        g.drawImage(ResourceCache.getImage(143), 130 + (itemCount > 2 ? (10 * (itemCount - 2)) : 0), 30, 0);
        if (itemCount > 2) {
            for (int i = 0; ++i < itemCount - 1;) {
                g.drawImage(ResourceCache.getImage(145), 45 - (10 * i), 30, 0);
                g.drawImage(ResourceCache.getImage(145), 130 + (10 * (i - 1)), 30, 0);
            }
        }
        g.drawImage(ResourceCache.getImage(142), 45, 30, 0);
        for (int i = -1; ++i < itemCount;) {
            // With 2 items, the positions are 44 + 56 * i, so 44 and 100. A single item is centred
            // at 72.
            int xp = (itemCount > 1 ? (startX + ((width - 32) * i) / (itemCount - 1)) : 72);
            if (seatStatus[shopOrder[i + 1]] != 0 || SpinScreen.slotReady[shopOrder[i + 1] - 1]) {
                g.drawImage(portraits[shopOrder[i + 1] - 1], xp, 35, 0);
            }
            if (selectedItem == i + 1) {
                if (seatStatus[shopOrder[i + 1]] == 1) {
                    // The price is right-aligned at 89 plus half its width: a price of 500 is
                    // taken as 3 digits and lands at 98, any other price as 4 digits at 101. The
                    // last argument makes drawAmount pulse red when the player cannot afford it.
                    drawAmount(g, slotPrices[i], 89 + ((slotPrices[i] == 500 ? 3 : 4) * 6) / 2, 91,
                            BlackjackGame.balances[5] >= slotPrices[i]);
                }
                if (g != offGraphics) {
                    drawSparks(g, xp + 16 - 5, 50, sway);
                }
            }
            // Items already bought or with a ready slot get the marker image, while items still on
            // offer show a price instead.
            if (((seatStatus[shopOrder[i + 1]] != 0) || SpinScreen.slotReady[shopOrder[i + 1] - 1])
                    && seatStatus[shopOrder[i + 1]] != 1) {
                g.drawImage(ResourceCache.getImage(146), xp + 32 - 16 + 5, 62, 0);
            }
        }
        // Item 0 is the preview button below the row. Leaving the row discards all spark particles
        // by allocating a fresh, zeroed array.
        if (selectedItem == 0) {
            if (sparkStar != null) {
                sparkStar = null;
                sparkStar = new int[2][50];
            }
            drawPreview(g);
            return;
        }
        g.drawImage(images[11][0], 75, 105, 0);
    }

    /**
     * Draw the animated character preview.
     * @param g the Graphics context
     */
    private static void drawPreview(Graphics g) {
        // (previewTick >> 1) % 2 alternates 0, 0, 1, 1, so j = 1 - |x - 1| also alternates between
        // the two morph frames every two frames.
        int j = 1 - Math.abs(((++previewTick >> 1) % 2) - 1);
        Object frame = previewFrames[j];
        if (frame instanceof Image) {
            g.drawImage((Image) frame, 75, 105, 0);
        } else {
            g.drawRGB((int[]) frame, 0, 25, 75, 105, 25, 25, true);
        }
    }

    /**
     * Draw the result timer animation and handle game flow.
     * @param g the Graphics context
     */
    private static void drawResult(Graphics g) {
        // Timeline from resultStart: nothing for the first 500 ms; from 500 to 5500 ms the outcome
        // image flashes during the second half of each second, and its sound plays once; after
        // 7000 ms, or earlier when saveState set pendingReset, the round moves on.
        elapsed = System.currentTimeMillis() - resultStart;
        if (elapsed > 500) {
            if (elapsed < 5500 && (elapsed % 1000) > 500) {
                if (!resultSoundPlayed) {
                    App.playSound(soundId);
                    resultSoundPlayed = true;
                }
                g.drawImage(ResourceCache.getImage(82 + BlackjackGame.outcomes[splitHandActive ? 6 : 5]), 61, 60, 0);
            }
            if (elapsed > 7000 || pendingReset) {
                pendingReset = false;
                // With a split, the first pass shows hand 5. The timer is then restarted 2000 ms
                // in the future, so elapsed starts at -2000 and the second hand's outcome appears
                // about 2.5 s later.
                if (!splitHandActive && BlackjackGame.isSplit) {
                    elapsed = 0;
                    resultStart = System.currentTimeMillis() + 2000;
                    resultSoundPlayed = false;
                    splitHandActive = true;
                    BlackjackGame.resolveBets();
                    return;
                }
                setScreen(4);
                splitHandActive = false;
            }
        }
    }

    /**
     * Draw the game board: cards, chips, numbers.
     * @param g the Graphics context
     */
    private void drawBoard(Graphics g) {
        int seat;
        int card;

        // Chips are drawn only while dealing, playing and showing the result. Each chip strip is
        // shifted left by betChips times the chip width inside a clip, so one frame of the strip
        // shows; index 4 is the player's larger chip.
        if (ctlScreen == 3 || ctlScreen == 5 || ctlScreen == 2) {
            resetClip(g);
            for (seat = -1; ++seat < 5;) {
                if (seat == 4) {
                    g.setClip(chipPositions[seat][0], chipPositions[seat][1], 24, 24);
                    g.drawImage(ResourceCache.getImage(80), chipPositions[seat][0] - (BlackjackGame.betChips[seat + 1] * 24),
                            chipPositions[seat][1], 0);
                } else if (seatStatus[seat + 1] != 1 && seatStatus[seat + 1] != 2) {
                    g.setClip(chipPositions[seat][0], chipPositions[seat][1], 19, 19);
                    g.drawImage(ResourceCache.getImage(79), chipPositions[seat][0] - (BlackjackGame.betChips[seat + 1] * 19),
                            chipPositions[seat][1], 0);
                }
            }

            if (ctlScreen == 3 || ctlScreen == 5) {
                drawCards(g);
                resetClip(g);
                for (seat = -1; ++seat < 4;) {
                    if ((seatStatus[seat + 1] == 1) || seatStatus[seat + 1] == 2) {
                        continue;
                    }
                    // The other four seats show card backs: two cards, or their whole hand on the
                    // result screen. The fan step narrows as hands grow, 25 for up to 3 cards, 15
                    // for 4 or 5 and 5 for 6 or more, and even seats fan the other way.
                    int cardCount = BlackjackGame.handSizes[seat + 1] > 2 && ctlScreen == 5 ? BlackjackGame.handSizes[seat + 1] : 2;
                    for (card = -1; ++card < cardCount;) {
                        int spread = (cardCount <= 3 ? 25 : (cardCount > 5 ? 5 : 15));
                        // Resource 9 is read as a 256-step table: the signed entry at the fan
                        // angle gives the x offset and the entry 64 steps further gives the y
                        // offset, each scaled by 12 / 127. The & 0xff wraps the index.
                        dealTargets[seat][card][0] = handCentres[seat][0] + 12
                                * ResourceCache.getBytes(9)[(card * spread * (seat % 2 == 0 ? -1 : 1) + fanAngles[seat]) & 0xff]
                                / 127;
                        dealTargets[seat][card][1] = handCentres[seat][1] + 12
                                * ResourceCache.getBytes(9)[(card * spread * (seat % 2 == 0 ? -1 : 1) + fanAngles[seat] + 64) & 0xff]
                                / 127;
                        g.drawImage(ResourceCache.getImage(81), dealTargets[seat][card][0], dealTargets[seat][card][1], 0);
                    }
                }

                if (ctlScreen == 3) {
                    drawHandTotal(g, splitHandActive ? 6 : 5);
                }
                if (ctlScreen == 5) {
                    // On the result screen, seats 1 to 4 get large totals coloured by their
                    // outcome, while the dealer (0) and the player (5) get small digits. While the
                    // split hand is active, its total is drawn in the player's place, and totals
                    // are held back while split cards are still moving.
                    for (seat = -1; ++seat < 6;) {
                        if ((seatStatus[seat] == 1) || seatStatus[seat] == 2) {
                            continue;
                        }
                        if (seat != 0 && seat != 5) {
                            drawNumber(g, BlackjackGame.handTotals[seat],
                                    digitCount(BlackjackGame.handTotals[seat]),
                                    totalPositions[seat][0],
                                    totalPositions[seat][1], BlackjackGame.outcomes[seat]);
                            continue;
                        }
                        if (splitHandActive && seat == 5) {
                            if (!settled && BlackjackGame.isSplit) {
                                continue;
                            }
                            drawSmallDigits(g, BlackjackGame.handTotals[6],
                                    totalPositions[seat][0] + (digitCount(BlackjackGame.handTotals[6]) == 2 ? 6 : 3),
                                    totalPositions[seat][1]);
                            continue;
                        }
                        if (!settled && BlackjackGame.isSplit && seat != 0) {
                            continue;
                        }

                        drawSmallDigits(g, BlackjackGame.handTotals[seat],
                                totalPositions[seat][0] + (seat == 5 && digitCount(BlackjackGame.handTotals[5]) == 2 ? 6 : 3),
                                totalPositions[seat][1]);
                    }
                }
            }

        }
        resetClip(g);
        // The displayed balance chases the real one. For example, a rise from 100 to 120 on screen
        // 3 sets pendingDelta to 20 and increasing to true; it then loses 4 each frame, showing
        // 104, 108, and so on up to 120. The step is 7 on the result screen (only after 5500 ms),
        // 3 on screens 1 and 2, and the counting stops at once on screen 4.
        for (seat = 0; ++seat < 6;) {
            if (prevValues[seat] != BlackjackGame.balances[seat] && pendingDelta[seat] == 0) {
                pendingDelta[seat] = Math.abs(BlackjackGame.balances[seat] - prevValues[seat]);
                increasing[seat] = prevValues[seat] < BlackjackGame.balances[seat];
            }
            if (pendingDelta[seat] > 0) {
                if (ctlScreen == 5) {
                    if (elapsed > 5500) {
                        pendingDelta[seat] = pendingDelta[seat] < 7 ? 0 : pendingDelta[seat] - 7;
                    }
                } else if (ctlScreen == 1 || ctlScreen == 2) {
                    pendingDelta[seat] = pendingDelta[seat] < 3 ? 0 : pendingDelta[seat] - 3;
                } else {
                    if (ctlScreen == 3) {
                        pendingDelta[seat] = pendingDelta[seat] < 4 ? 0 : pendingDelta[seat] - 4;
                    }
                }
            }
            if (ctlScreen == 4) {
                pendingDelta[seat] = 0;
            }

            prevValues[seat] = BlackjackGame.balances[seat] + (pendingDelta[seat] * (increasing[seat] ? -1 : 1));

            // Seats with status 2 show no balance. The player's balance uses digit strip 3 with 7
            // places; the others use 6 places and strip 0, or strip 2 once their status is
            // non-zero.
            if (seatStatus[seat] != 2) {
                drawNumber(g, prevValues[seat], seat == 5 ? 7 : 6,
                        balancePositions[seat - 1][0], balancePositions[seat - 1][1], seat == 5 ? 3 : (seatStatus[seat] == 0 ? 0 : 2));
            }
            if (seat == 5 || seatStatus[seat] == 2) {
                continue;
            }
            resetClip(g);
            // On the betting screen, a seat on offer in the shop is drawn as a blinking button
            // instead of a plain portrait.
            if (seatStatus[seat] == 1 && ctlScreen == 1) {
                drawButton(g, seat - 1, portraitPositions[seat - 1][0], portraitPositions[seat - 1][1]);
                continue;
            }
            g.drawImage(portraits[seat - 1], portraitPositions[seat - 1][0], portraitPositions[seat - 1][1], 0);
        }
        if (ctlScreen == 1 || ctlScreen == 4) {
            g.drawImage(ResourceCache.getImage(134), 23, 0, 0);
            g.drawImage(ResourceCache.getImage(141), 95, 0, 0);
        }
    }

    /**
     * Sets the first two deal targets of every seat. The player's cards sit at x 64 and 89 on row
     * 128 and the dealer's at 66 and 91 on row 46; seats 1 to 4 fan around handCentres[seat - 1]
     * using the same table lookup as drawBoard.
     */
    private static void initPositions() {
        int playerCard = -1;
        while (++playerCard < 2) {
            dealTargets[5][playerCard][0] = 64 + (25 * playerCard);
            dealTargets[5][playerCard][1] = 128;
        }
        for (int seat = 0; ++seat < 5;) {
            for (int card = -1; ++card < 2;) {
                dealTargets[seat][card][0] = handCentres[seat - 1][0] + 12
                        * ResourceCache.getBytes(9)[(card * 25 * (seat % 2 != 0 ? -1 : 1) + fanAngles[seat - 1]) & 0xff] / 127;
                dealTargets[seat][card][1] = handCentres[seat - 1][1] + 12
                        * ResourceCache.getBytes(9)[(card * 25 * (seat % 2 != 0 ? -1 : 1) + fanAngles[seat - 1] + 64) & 0xff] / 127;
            }
        }
        for (int card = -1; ++card < 2;) {
            dealTargets[0][card][0] = 66 + (25 * card);
            dealTargets[0][card][1] = 46;
        }
    }

    private void drawDeal(Graphics g) {

        allReady = true;
        allFull = true;
        // The loop order matches how setScreen staggered the start values for this turn. Card by
        // card on even turns and seat by seat on odd turns, so cards leave the deck in the order
        // their countdowns expire.
        if (turn % 2 == 0) {
            for (int card = -1; ++card < 2;) {
                for (int order = -1; ++order < dealOrder.length;) {
                    int seat = dealOrder[order];
                    drawDealtCard(g, seat, card);
                    if (dealProgress[seat][card] <= 0) {
                        allReady = false;
                    }
                    if (dealProgress[seat][card] != 100) {
                        allFull = false;
                    }
                }
            }
        } else {
            for (int order = -1; ++order < dealOrder.length;) {
                for (int card = -1; ++card < 2;) {
                    int seat = dealOrder[order];
                    drawDealtCard(g, seat, card);
                    if (dealProgress[seat][card] <= 0) {
                        allReady = false;
                    }
                    if (dealProgress[seat][card] != 100) {
                        allFull = false;
                    }
                }
            }
        }
        // allFull holds only when every card of every seat in dealOrder reached 100. drawTabMorphs
        // also waits for it before entering screen 3.
        if (allFull) {
            App.stopMusic();
        }
        // The sway keeps cycling through offsets while any card is still waiting, or until the
        // cycle comes back to 0. layoutSide is 0 when swayTick % 8 is 5, 6 or 7; drawDealtCard
        // reads both on the next frame to decide when waiting cards may advance.
        zigzagIndex = (zigzagIndex != 0 || !allReady) ? offsets[++swayTick % offsets.length] : 0;
        layoutSide = (swayTick % offsets.length) > (offsets.length / 2) ? 0 : 1;
        g.drawImage(ResourceCache.getImage(134 + zigzagIndex), 23, 0, 0);
        g.drawImage(ResourceCache.getImage(141), 95, 0, 0);
    }

    private void drawDealtCard(Graphics g, int seat, int card) {
        // The delta from the deck to the target is set once, while it is still 0, so a moving card
        // keeps its path.
        if (dealPositions[seat][card][0] != dealTargets[seat][card][0] && cardDeltaX[seat][card] == 0
                && (seat <= 1 || cardDeltaX[seat - 1][card] != 57)) {
            cardDeltaX[seat][card] = dealTargets[seat][card][0] - 57;
        }
        if (dealPositions[seat][card][1] != dealTargets[seat][card][1] && cardDeltaY[seat][card] == 0
                && (seat <= 1 || cardDeltaY[seat - 1][card] != 20)) {
            cardDeltaY[seat][card] = dealTargets[seat][card][1] - 20;
        }
        // Cards already in flight always advance. A waiting card (progress 0 or less) advances
        // only on sway frames where layoutSide is 0 and zigzagIndex is 1 to 5, so its countdown of
        // -10 per step drains in bursts.
        if (dealProgress[seat][card] > 0 || (layoutSide == 0 && zigzagIndex > 0 && zigzagIndex <= 5)) {
            if (dealProgress[seat][card] < 90) {
                if (seat != 2 || dealProgress[seat][card] <= 0) {
                    // Normal cards gain 10 per frame and the dealer's gain 20 once moving. Seat 2
                    // jumps by 40, then straight to 100 from 60. Any card at 90 or more snaps to
                    // 100.
                    dealProgress[seat][card] += (seat == 0 && dealProgress[seat][card] > 0 ? 20 : 10);
                } else if (dealProgress[seat][card] < 60) {
                    dealProgress[seat][card] += 40;
                } else {
                    dealProgress[seat][card] = 100;
                }
            } else {
                dealProgress[seat][card] = 100;
            }
        }
        resetClip(g);
        // The deal sound plays once, when the first card starts to move; entering screen 2 clears
        // cardSoundPlayed again.
        if (dealProgress[seat][card] > 0) {
            if (!cardSoundPlayed) {
                cardSoundPlayed = true;
                App.playSound(6);
            }
            // Cards of seats with a non-zero status still advance but are not drawn.
            if (seatStatus[seat] != 0) {
                return;
            }
            // A card still flying, or belonging to seats 1 to 4, or the dealer's second card, is
            // drawn as a back at origin plus delta times progress / 100. For example, with a
            // target x of 89 and progress 50, x is 57 + 32 * 50 / 100 = 73. The player's cards and
            // the dealer's first card turn face up once they arrive.
            if ((seat != 5 && (seat != 0 || card != 0 || (turn % 2 == 0 && dealProgress[seat][1] <= 0)))
                    || dealProgress[seat][card] != 100 || dealPositions[card][seat][0] != 57 + cardDeltaX[seat][card]) {
                g.drawImage(ResourceCache.getImage((seat != 0 && seat != 5 ? 81 : 72)),
                        dealPositions[card][seat][0] = 57 + cardDeltaX[seat][card] * dealProgress[seat][card] / 100,
                        dealPositions[card][seat][1] = 20 + cardDeltaY[seat][card] * dealProgress[seat][card] / 100, 0);
            } else if (seat == 5) {
                if (flipSteps[card] < 10) {
                    // Each frame narrows the back by 2 pixels per side and draws it one column at
                    // a time, each column clipped and the image shifted so that source column col
                    // * 23 / (width - 1) lands there. flipSteps 2 to 10 gives widths 21 down to 3,
                    // and the next frame draws the face.
                    flipSteps[card] += 2;
                    // flip the card by drawing it column by column, squeezed horizontally
                    for (int col = -1; ++col < 23 - 2 * flipSteps[card];) {
                        g.setClip(dealPositions[card][seat][0] + flipSteps[card] + col,
                                dealPositions[card][seat][1], 1, 33);
                        g.drawImage(
                                ResourceCache.getImage(72),
                                dealPositions[card][seat][0] + flipSteps[card] + col
                                - (col * 23 - 1) / (23 - 2 * flipSteps[card] - 1),
                                dealPositions[card][seat][1], 0);
                    }
                    resetClip(g);
                    return;
                }
                drawCard(g, dealPositions[card][seat][0], dealPositions[card][seat][1], true, BlackjackGame.handCards[5][card]);
            } else if (seat == 0) {
                if (dealerFlipSteps[card] < 10) {
                    dealerFlipSteps[card] += 2;
                    for (int col = -1; ++col < 23 - 2 * dealerFlipSteps[card];) {
                        g.setClip(dealPositions[card][seat][0] + dealerFlipSteps[card] + col,
                                dealPositions[card][seat][1], 1, 33);
                        g.drawImage(
                                ResourceCache.getImage(72),
                                dealPositions[card][seat][0] + dealerFlipSteps[card] + col
                                - (col * 23 - 1) / (23 - 2 * dealerFlipSteps[card] - 1),
                                dealPositions[card][seat][1], 0);
                    }
                    resetClip(g);
                    return;
                }
                drawCard(g, dealPositions[card][seat][0], dealPositions[card][seat][1], true, BlackjackGame.handCards[0][card]);
            }
        }
    }

    /**
     * Computes the target position of one card of the player's hand (5) or split hand (6).
     */
    public static void layoutCard(int hand, int card) {
        // Applies the same layout rule as drawCards to one card, so a card's slot can be known
        // before it is drawn. While a new card is still sliding in (cardsPlaced false) and the
        // first hand is active, it is left out of the count.
        if (hand == 5) {
            int count = BlackjackGame.handSizes[5] + (!cardsPlaced && !splitHandActive ? -1 : 0);
            int left = BlackjackGame.isSplit ? (splitHandActive ? 35 : 62) : 45;
            int span = BlackjackGame.isSplit ? (splitHandActive ? 25 : 52) : 85;
            cardPositions[5][card][1] = BlackjackGame.isSplit && splitHandActive ? 131 : 128;
            // If the cards plus a 2-pixel margin fill the span, they are spread evenly across it
            // and overlap; otherwise they are centred with a 25-pixel pitch. Unsplit, 3 cards need
            // 71 < 85 and sit at 53, 78 and 103, while 4 cards need 94 >= 85 and sit at 45, 65, 86
            // and 107.
            if (count * 23 + 2 >= span) {
                cardPositions[5][card][0] = left + (span - 23) * card / (count - 1);
            } else {
                cardPositions[5][card][0] = left + (span - count * 23) / 2 + card * 25;
            }
        } else {
            if (hand != 6) {
                return;
            }
            int count = BlackjackGame.handSizes[6] + (!cardsPlaced ? (splitHandActive ? -1 : 0) : 0);
            int left = splitHandActive ? 62 : 118;
            int span = splitHandActive ? 52 : 25;
            cardPositions[6][card][1] = splitHandActive ? 128 : 131;
            if (count * 23 + 2 >= span) {
                // The negative factor lays the split hand out leftwards from 118 while it is
                // inactive. With 2 cards the spread step is (25 - 23) * c, giving x 118 and 116, a
                // tight stack; once active it is laid out rightwards from 62 over 52 pixels.
                cardPositions[6][card][0] = left + (span - 23) * card / (count > 1 ? count - 1 : 1) * (!splitHandActive ? -1 : 1);
            } else {
                cardPositions[6][card][0] = left + ((span - count * 23) / 2 + card * 25) * (!splitHandActive ? -1 : 1);
            }
        }
    }

    private void drawCards(Graphics g) {
        // On screen 3 only the dealer's two opening cards show; on the result screen the whole
        // hand is laid out. 3 cards need 75 >= 56 and spread at 61, 77 and 94, while 2 cards
        // centre at 66 and 91, matching initPositions.
        int dealerCount = ctlScreen == 5 ? BlackjackGame.handSizes[0] : 2;
        for (int c = -1; ++c < dealerCount;) {
            int baseX;
            int shiftX;
            if (dealerCount * 25 >= 56) {
                baseX = 61;
                shiftX = 33 * c / (dealerCount - 1);
            } else {
                baseX = 61 + (56 - dealerCount * 23) / 2;
                shiftX = c * 25;
            }
            // Only the dealer's second card on screen 3 is drawn face down.
            drawCard(g, baseX + shiftX, 46, ctlScreen != 3 || c != 1, BlackjackGame.handCards[0][c]);
        }
        // A new slide starts when the resting spot differs from the current position and the delta
        // is 0 or still spans the whole path from the origin. Starting a vertical slide also
        // resets the flip steps of the player's two hands so the new card flips after it lands.
        if (slidePos[0] != restPos[0] && (slideDeltaX == 0 || Math.abs(slideDeltaX) == 57)) {
            slidePos[0] = 57;
            slideDeltaX = restPos[0] - 57;
            slideProgress = 0;
        }
        if (slidePos[1] != restPos[1] && (slideDeltaY == 0 || Math.abs(slideDeltaY) == 20)) {
            slidePos[1] = 20;
            slideDeltaY = restPos[1] - 20;
            slideProgress = 0;
            flipSteps[3] = 0;
            flipSteps[2] = 0;
        }
        if (allReady) {
            // Progress runs 15, 35, 55, 75, 90, 100: 15 from zero, 20 while between 1 and 69, 15
            // again from 70, and a snap to 100 from 90. It advances only while allReady is set.
            slideProgress = slideProgress < 90 ? slideProgress + (slideProgress > 0 && slideProgress < 70 ? (slideProgress > 40 ? 20 : 20) : 15) : 100;
        }
        // cardsPlaced is true when there is no slide or it has finished; the hit tab, the hand
        // totals and the split auto-hit all wait for it.
        cardsPlaced = false;
        if (slideDeltaY == 0 && slideDeltaX == 0 || slideProgress == 100) {
            cardsPlaced = true;
        }
        // While the new card is still sliding on the first hand, it is left out, because it is
        // being drawn at slidePos below.
        int count = BlackjackGame.handSizes[5] + (!cardsPlaced && !splitHandActive ? -1 : 0);
        for (int c = -1; ++c < count;) {
            int left = BlackjackGame.isSplit ? (splitHandActive ? 35 : 62) : 45;
            int span = BlackjackGame.isSplit ? (splitHandActive ? 25 : 52) : 85;
            cardPositions[5][c][1] = BlackjackGame.isSplit && splitHandActive ? 131 : 128;
            if (count * 23 + 2 >= span) {
                cardPositions[5][c][0] = left + (span - 23) * c / (count - 1);
            } else {
                cardPositions[5][c][0] = left + (span - count * 23) / 2 + c * 25;
            }
            // When a card's slot moves, for example when more cards squeeze a hand, the gap from
            // where it was last drawn is stored once and then shrunk, so the card glides instead
            // of jumping.
            if (drawnPositions[5][c][0] != 0 && drawnPositions[5][c][0] != cardPositions[5][c][0] && drawnOffsetX[5][c] == 0) {
                drawnOffsetX[5][c] = cardPositions[5][c][0] - drawnPositions[5][c][0];
            }
            if (drawnPositions[5][c][1] != 0 && cardPositions[5][c][1] != drawnPositions[5][c][1] && drawnOffsetY[5][c] == 0) {
                drawnOffsetY[5][c] = cardPositions[5][c][1] - drawnPositions[5][c][1];
            }
            // The gap closes only once the slide has finished: 4 pixels per frame in x, then 1
            // pixel per frame in y once x is done. An x gap of 10 goes 6, 2, 0.
            if (cardsPlaced) {
                if (drawnOffsetX[5][c] > 0) {
                    drawnOffsetX[5][c] = drawnOffsetX[5][c] < 4 ? 0 : drawnOffsetX[5][c] - 4;
                } else if (drawnOffsetX[5][c] < 0) {
                    drawnOffsetX[5][c] = drawnOffsetX[5][c] > -4 ? 0 : drawnOffsetX[5][c] + 4;
                }
                if (drawnOffsetX[5][c] == 0) {
                    if (drawnOffsetY[5][c] > 0) {
                        drawnOffsetY[5][c]--;
                    } else if (drawnOffsetY[5][c] < 0) {
                        drawnOffsetY[5][c]++;
                    }
                }
            }
            // The newest card flips face up after landing: on an unsplit hand of 3 or more cards,
            // or on the first split hand once it has settled vertically, and not on the unsplit
            // result screen. The continue skips drawing its face until the flip ends.
            if (cardsPlaced && c == BlackjackGame.handSizes[5] - 1 && (!splitHandActive && slideProgress == 100 || flipSteps[2] > 0) && flipSteps[2] < 10
                    && (BlackjackGame.handSizes[5] > 2 && !BlackjackGame.isSplit
                            || BlackjackGame.isSplit && !splitHandActive && drawnOffsetY[5][c] == 0 && BlackjackGame.handSizes[5] > 1)
                    && (ctlScreen != 5 || ctlScreen == 5 && !BlackjackGame.isSplit)) {
                flipSteps[2] += 2;
                for (int col = -1; ++col < 23 - 2 * flipSteps[2];) {
                    g.setClip((drawnPositions[5][c][0] = cardPositions[5][c][0] - drawnOffsetX[5][c]) + flipSteps[2] + col,
                            drawnPositions[5][c][1] = cardPositions[5][c][1] - drawnOffsetY[5][c], 1, 33);
                    g.drawImage(ResourceCache.getImage(72),
                            drawnPositions[5][c][0] + flipSteps[2] + col - (col * 23 - 1) / (23 - 2 * flipSteps[2] - 1),
                            drawnPositions[5][c][1], 0);
                }
                resetClip(g);
                continue;
            }
            drawCard(g, drawnPositions[5][c][0] = cardPositions[5][c][0] - drawnOffsetX[5][c],
                    drawnPositions[5][c][1] = cardPositions[5][c][1] - drawnOffsetY[5][c], true, BlackjackGame.handCards[5][c]);
        }
        if (BlackjackGame.isSplit) {
            // The first time the split hand is drawn, its card starts where the player's second
            // card was, so it visibly slides out to its new slot.
            if (drawnPositions[6][0][1] == 0 && drawnPositions[6][0][0] == 0) {
                drawnPositions[6][0][0] = cardPositions[6][0][0] = cardPositions[5][1][0];
                drawnPositions[6][0][1] = cardPositions[6][0][1] = cardPositions[5][1][1];
            }
            int splitCount = BlackjackGame.handSizes[6] + (!cardsPlaced ? (splitHandActive ? -1 : 0) : 0);
            for (int c = -1; ++c < splitCount;) {
                int left = splitHandActive ? 62 : 118;
                int span = splitHandActive ? 52 : 25;
                cardPositions[6][c][1] = splitHandActive ? 128 : 131;
                if (splitCount * 23 + 2 >= span) {
                    cardPositions[6][c][0] = left + (span - 23) * c / (splitCount > 1 ? splitCount - 1 : 1) * (!splitHandActive ? -1 : 1);
                } else {
                    cardPositions[6][c][0] = left + ((span - splitCount * 23) / 2 + c * 25) * (!splitHandActive ? -1 : 1);
                }
                if (drawnPositions[6][c][0] != 0 && cardPositions[6][c][0] != drawnPositions[6][c][0] && drawnOffsetX[6][c] == 0) {
                    drawnOffsetX[6][c] = cardPositions[6][c][0] - drawnPositions[6][c][0];
                }
                if (drawnPositions[6][c][1] != 0 && cardPositions[6][c][1] != drawnPositions[6][c][1] && drawnOffsetY[6][c] == 0) {
                    drawnOffsetY[6][c] = cardPositions[6][c][1] - drawnPositions[6][c][1];
                }
                if (drawnOffsetX[6][c] > 0) {
                    drawnOffsetX[6][c] = drawnOffsetX[6][c] < 4 ? 0 : drawnOffsetX[6][c] - 4;
                } else if (drawnOffsetX[6][c] < 0) {
                    drawnOffsetX[6][c] = drawnOffsetX[6][c] > -4 ? 0 : drawnOffsetX[6][c] + 4;
                }
                if (drawnOffsetX[6][c] == 0) {
                    if (drawnOffsetY[6][c] > 0) {
                        drawnOffsetY[6][c]--;
                    } else if (drawnOffsetY[6][c] < 0) {
                        drawnOffsetY[6][c]++;
                    }
                }
                if (cardsPlaced && c == BlackjackGame.handSizes[6] - 1 && flipSteps[3] < 10 && drawnOffsetY[6][c] == 0
                        && BlackjackGame.handSizes[6] > 1 && ctlScreen != 5) {
                    flipSteps[3] += 2;
                    for (int col = -1; ++col < 23 - 2 * flipSteps[3];) {
                        g.setClip((drawnPositions[6][c][0] = cardPositions[6][c][0] - drawnOffsetX[6][c]) + flipSteps[3] + col,
                                drawnPositions[6][c][1] = cardPositions[6][c][1] - drawnOffsetY[6][c], 1, 33);
                        g.drawImage(ResourceCache.getImage(72),
                                drawnPositions[6][c][0] + flipSteps[3] + col - (col * 23 - 1) / (23 - 2 * flipSteps[3] - 1),
                                drawnPositions[6][c][1], 0);
                    }
                    resetClip(g);
                    continue;
                }
                drawCard(g, drawnPositions[6][c][0] = cardPositions[6][c][0] - drawnOffsetX[6][c],
                        drawnPositions[6][c][1] = cardPositions[6][c][1] - drawnOffsetY[6][c], true, BlackjackGame.handCards[6][c]);
            }
            // settled is true only when no card of either split hand has a gap left; the split
            // auto-hit, the totals and updateAvailability all wait for it.
            settled = true;
            for (int c = -1; ++c < BlackjackGame.handSizes[5];) {
                if (drawnOffsetX[5][c] != 0 || drawnOffsetY[5][c] != 0) {
                    settled = false;
                }
            }
            for (int c = -1; ++c < BlackjackGame.handSizes[6];) {
                if (drawnOffsetX[6][c] != 0 || drawnOffsetY[6][c] != 0) {
                    settled = false;
                }
            }
        }
        resetClip(g);
        // When the slide arrives, both positions go back to the deck origin and the sound flag is
        // cleared for the next hit.
        if (slidePos[1] == restPos[1] && slidePos[0] == restPos[0]) {
            cardSoundPlayed = false;
            allReady = false;
            restPos[0] = 57;
            slidePos[0] = 57;
            restPos[1] = 20;
            slidePos[1] = 20;
        } else {
            if (!cardSoundPlayed) {
                cardSoundPlayed = true;
                App.playSound(7);
            }
            // For example, with a rest spot of (103, 128) the delta is (46, 108), and at progress
            // 55 the card is at (57 + 25, 20 + 59) = (82, 79).
            slidePos[0] = 57 + slideDeltaX * slideProgress / 100;
            slidePos[1] = 20 + slideDeltaY * slideProgress / 100;
            // Nothing is drawn while either coordinate still equals the deck origin, which hides
            // the card on its first frame.
            if (slidePos[0] != 57 && slidePos[1] != 20) {
                g.drawImage(ResourceCache.getImage(72), slidePos[0], slidePos[1], 0);
            }
        }
        if (slidePos[0] == restPos[0] && slidePos[1] == restPos[1]) {
            zigzagIndex = 0;
            g.drawImage(ResourceCache.getImage(134), 23, 0, 0);
            g.drawImage(ResourceCache.getImage(141), 95, 0, 0);
        } else {
            if (!allReady) {
                // With MAXODEPTH 8 the expression is |swayTick % 9 - 4|, giving 4, 3, 2, 1, 0, 1,
                // 2, 3, 4. allReady becomes true on the frame the sway passes 0, which then lets
                // the slide progress.
                zigzagIndex = Math.abs(++swayTick % (2 * (MAXODEPTH - 4) + 1) - (MAXODEPTH - 4));
            }
            g.drawImage(ResourceCache.getImage(134 + zigzagIndex), 23, 0, 0);
            g.drawImage(ResourceCache.getImage(141), 95, 0, 0);
            allReady = false;
            if (zigzagIndex == 0) {
                allReady = true;
            }
        }
    }

    public static void resetSlides() {
        // Clearing the drawn positions to 0 marks every card of both player hands as never drawn,
        // so the next layout starts no slides. The balances are snapped to their real values.
        for (int card = -1; ++card < 12;) {
            drawnPositions[5][card][0] = 0;
            drawnPositions[5][card][1] = 0;
            drawnPositions[6][card][0] = 0;
            drawnPositions[6][card][1] = 0;
        }
        for (int seat = 0; ++seat < 6;) {
            pendingDelta[seat] = 0;
            prevValues[seat] = BlackjackGame.balances[seat];
        }
    }

    private void drawHandTotal(Graphics g, int hand) {
        // Nothing is drawn for a one-card hand, while a card slides, or while split cards still
        // move.
        if (BlackjackGame.handSizes[hand] == 1 || !cardsPlaced || (!settled && BlackjackGame.isSplit)) {
            return;
        }
        // cardValues counts an ace as 11. best then drops 10 for each ace while the total is over
        // 21, and lowest counts every ace as 1 unless the hand is a two-card 21. For example, an
        // ace and a 6 give best 17 and lowest 7, so both are shown.
        int score = 0;
        for (int card = -1; ++card < BlackjackGame.handSizes[hand];) {
            score += BlackjackGame.cardValues[BlackjackGame.handCards[hand][card] >> 2];
        }
        // the best total counts at most one ace as 11
        int best = score;
        int aceIdx = -1;
        for (int card = -1; ++card < BlackjackGame.handSizes[hand];) {
            if (card != aceIdx && BlackjackGame.cardValues[BlackjackGame.handCards[hand][card] >> 2] == 11 && best > 21) {
                aceIdx = card;
                best -= 10;
            }
        }
        int lowest;
        if (score != 21 || BlackjackGame.handSizes[hand] != 2) {
            int hard = score;
            for (int card = -1; ++card < BlackjackGame.handSizes[hand];) {
                if (BlackjackGame.cardValues[BlackjackGame.handCards[hand][card] >> 2] == 11) {
                    hard -= 10;
                }
            }
            lowest = hard;
        } else {
            lowest = best;
        }
        final int bestShift = digitCount(best) == 2 ? 6 : 3;
        int lowShift = digitCount(lowest) == 2 ? 6 : 3;
        if (best == lowest) {
            drawSmallDigits(g, best, totalPositions[hand][0] + bestShift, totalPositions[hand][1]);
            return;
        }
        drawSmallDigits(g, best, totalPositions[hand][0] - 3, totalPositions[hand][1]);
        drawSmallDigits(g, lowest, totalPositions[hand][0] + 3 + (2 * lowShift),
                totalPositions[hand][1]);
        // When the totals differ, the separator glyph drawn between them is the one at x 60 of the
        // small-digit strip, right after the ten 6-pixel digits.
        g.setClip(totalPositions[hand][0] - 3,
                totalPositions[hand][1] - 7, 6, 7);
        g.drawImage(ResourceCache.getImage(78),
                totalPositions[hand][0] - 3 - 60,
                totalPositions[hand][1] - 7, 0);
    }

    private static void drawTabMorphs(Graphics g, int step) {
        // Draws the same morph step for the four left tab slots. Screen 2 steps the frame up to 2
        // and, once every card is dealt, enters screen 3; screen 4 steps it down and enters screen
        // 1 at 0.
        for (int slot = -1; ++slot < 4;) {
            Object frame = tabMorphs[slot][step];
            if (frame instanceof Image) {
                g.drawImage((Image) frame, slot * 25, 179, 0);
            } else {
                g.drawRGB((int[]) frame, 0, 25, slot * 25, 179, 25, 25, true);
            }
            g.drawImage(images[4][tabStates[4]], 100, 179, 0);
        }
        // While leaving to the menu from the deal, the first two slots are covered with their
        // disabled images.
        if (exiting && ctlScreen == 2) {
            for (int tab = -1; ++tab < 2;) {
                g.drawImage(images[tab][0], tab * 25, 179, 0);
            }
        }
        if (step >= 2 && allFull) {
            setScreen(3);
        }
        if (step <= 0) {
            setScreen(1);
        }
    }

    private static void drawIndicator(Graphics g) {
        // indicatorStep is 0 or 1, set by the blink logic in drawTabs.
        Object frame = indicatorFrames[indicatorStep];
        if (frame instanceof Image) {
            g.drawImage((Image) frame, 125, 179, 0);
        } else {
            g.drawRGB((int[]) frame, 0, 25, 125, 179, 25, 25, true);
        }
    }

    private static void drawButton(Graphics g, int idx, int x, int y) {
        // Uses the opposite step from the shop indicator, so offered seat buttons blink out of
        // phase with it. Frames are 32 by 40 pixels.
        int step = 1 - indicatorStep;
        Object frame = btnFrames[idx][step];
        if (frame instanceof Image) {
            g.drawImage((Image) frame, x, y, 0);
        } else {
            drawRgbClipped(g, (int[]) frame, 0, 32, x, y, 32, 40, true);
        }
    }

    public static void drawRgbClipped(Graphics g, int[] rgbdata, int offset, int scanlen, int x, int y, int w, int h, boolean processAlpha) {
        // Negative coordinates are clipped by skipping source pixels. For example, x = -5 adds 5
        // to the offset, cuts 5 from the width and draws at 0; y = -3 skips 3 rows of scanlen.
        // Exceptions from drawRGB are swallowed.
        if (x < 0) {
            offset -= x;
            w += x;
            x = 0;
        }
        if (y < 0) {
            offset -= scanlen * y;
            h += y;
            y = 0;
        }
        if (w > 0 && h > 0) {
            try {
                g.drawRGB(rgbdata, offset, scanlen, x, y, w, h, processAlpha);
            } catch (Exception e) {
            }
        }
    }

    private void drawTabs(Graphics g, int mode) {
        // Mode 6 shows the chip tabs in plain state 1; mode 1 runs the chip tabs, and modes 3 and
        // 5 the action tabs 0 to 4. Tabs 5 and 6 are handled below for every mode.
        if (mode == 6) {
            for (int tab = -1; ++tab < 4;) {
                g.drawImage(images[tab + 7][1], tab * 25, 179, 0);
            }
        } else if (mode == 1) {
            for (int tab = -1; ++tab < 4;) {
                // A tab drawn as pressed (3) keeps its image until flipCounter, bumped once per
                // check, reaches 7. On release a chip tab starts the deal through setScreen(2).
                // flipCounter is shared, so one hold runs at a time.
                if ((lastTabStates[tab + 7] != 3 || ++flipCounter >= 7)) {

                    if (lastTabStates[tab + 7] == 3) {
                        flipCounter = 0;
                        if (mode != 6) {
                            setScreen(2);
                        }
                    }
                    if (tabStates[tab + 7] != 0) {
                        tabStates[tab + 7] = 1;
                    }
                    if (tab == selectedTab) {
                        tabStates[tab + 7] = 2;
                        if (gameKey == 8 && gameKeyDown == 1) {
                            tabStates[tab + 7] = 3;
                        }
                    }
                    lastTabStates[tab + 7] = tabStates[tab + 7];
                }
                // While leaving to the menu, the chip tabs are drawn disabled.
                if (exiting) {
                    lastTabStates[tab + 7] = 0;
                }
                g.drawImage(images[tab + 7][lastTabStates[tab + 7]], tab * 25, 179, 0);
            }
        } else if (mode == 3 || mode == 5) {
            for (int tab = -1; ++tab < 5;) {
                if (lastTabStates[tab] != 3 || ++flipCounter >= 7) {
                    if (lastTabStates[tab] == 3) {
                        // The release of the surrender tab moves the selection back to tab 1, the
                        // hit tab.
                        if (tab == 4 && flipCounter == 7) {
                            selectedTab = 1;
                        }
                        flipCounter = 0;
                    }
                    if (tabStates[tab] != 0) {
                        tabStates[tab] = 1;
                    }
                    if (tab == selectedTab) {
                        tabStates[tab] = 2;
                        if (gameKey == 8 && gameKeyDown == 1) {
                            tabStates[tab] = 3;
                        }
                    }
                    // On the result screen every action tab is drawn disabled.
                    if (mode == 5) {
                        tabStates[tab] = 0;
                    }

                    lastTabStates[tab] = tabStates[tab];
                }
                if (exiting) {
                    lastTabStates[tab] = 0;
                }
                g.drawImage(images[tab][lastTabStates[tab]], tab * 25, 179, 0);
            }
        }
        // Tab 5 opens the shop on release, except when the chip tabs are in mode 6. The exit tab 6
        // is drawn pressed while leaving.
        for (int tab = 4; ++tab < 7;) {
            if ((lastTabStates[tab] != 3 || ++flipCounter >= 7)) {

                if (lastTabStates[tab] == 3) {
                    flipCounter = 0;
                    if (tab == 5 && mode != 6) {
                        setScreen(6);
                    }
                }
                if (tabStates[tab] != 0) {
                    tabStates[tab] = 1;
                }
                if (tab == selectedTab) {
                    tabStates[tab] = 2;
                    if (gameKey == 8 && gameKeyDown == 1) {
                        tabStates[tab] = 3;
                    }
                }
                if (mode == 5) {
                    tabStates[tab] = 0;
                }
                if (exiting) {
                    tabStates[tab] = 0;
                    if (selectedTab == 6) {
                        tabStates[selectedTab] = 3;
                    }
                }
                lastTabStates[tab] = tabStates[tab];
            }
            // This runs once for each of tabs 5 and 6, so the counters move twice per frame. The
            // indicator blinks until 6 blinks are counted; then indicatorTime is stamped, the
            // blink count is cleared and it holds still for 5 seconds, after which it blinks
            // again.
            if (hasOffer) {
                indicatorStep = Math.abs((++indicatorCount >> 1) % 2 - 1);
                if (indicatorBlinks == 6) {
                    indicatorTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - indicatorTime < 5000) {
                    indicatorStep = 0;
                    indicatorBlinks = 0;
                } else {
                    if (indicatorStep == 0 && indicatorBlinks < 6) {
                        indicatorBlinks += 1;
                    }
                }
            }

            // On the betting screen, the shop tab's normal image is replaced by the blinking
            // indicator while a seat is on offer.
            if (tab == 5 && hasOffer && lastTabStates[tab] == 1 && mode == 1) {
                drawIndicator(g);
                continue;
            }
            g.drawImage(images[tab][lastTabStates[tab]], tab * 25, 179, 0);

        }
    }

    /**
     * Works out which action tabs are available in the current state.
     */
    private static void updateAvailability() {
        // Recomputed from scratch every frame: every tab is enabled, then split, double and
        // surrender are switched off unless their flag allows them, the hand has exactly two
        // cards, and the result screen is not showing.
        int hand = 5;
        int i = -1;
        while (++i < 11) {
            tabStates[i] = 1;
        }
        boolean twoCards = BlackjackGame.handSizes[hand] == 2 && ctlScreen != 5;
        tabStates[3] = canDouble && twoCards && !BlackjackGame.isSplit && !BlackjackGame.isSurrendered ? 1 : 0;
        tabStates[4] = canSurrender && twoCards && !BlackjackGame.isSurrendered && !BlackjackGame.isSplit
                && (BlackjackGame.handTotals[hand] != 21) ? 1 : 0;
        tabStates[2] = canSplit && twoCards && !BlackjackGame.isSurrendered ? 1 : 0;
        shopAvailable = false;
        hasOffer = false;
        // hasOffer means some seat from 1 to 4 is on offer (status 1); the shop is available if
        // any seat is on offer or already has a ready slot. Tab 5 is enabled only on the betting
        // screen.
        for (i = 0; ++i < 5;) {
            if (seatStatus[i] == 1) {
                hasOffer = true;
            }
            if ((seatStatus[i] == 1) || SpinScreen.slotReady[i - 1]) {
                shopAvailable = true;
            }
        }
        tabStates[5] = shopAvailable && ctlScreen == 1 ? 1 : 0;
        // Once a split has settled with more than one card, splitting again is disabled, and a
        // selection on that tab moves to hit.
        if (BlackjackGame.isSplit && settled && (BlackjackGame.handSizes[hand] > 1)) {
            tabStates[2] = 0;
            if (selectedTab == 2) {
                selectedTab = 1;
            }
        }
        // A hand from split aces is finished once it holds two cards.
        boolean aceHandDone = BlackjackGame.splitAces
                && ((BlackjackGame.handSizes[6] == 2 && splitHandActive) || (BlackjackGame.handSizes[hand] == 2 && !splitHandActive));

        // Hit stays enabled while the active hand is under 21 and not doubled. Otherwise, on
        // screen 3 and once the cards have settled, timeOut counts frames, and after 15 of them
        // play moves on by itself.
        if (!aceHandDone && (((BlackjackGame.handTotals[hand] < 21 || splitHandActive) && BlackjackGame.handTotals[6] < 21)
                || tabStates[1] == 0 || ctlScreen == 1) && !BlackjackGame.doubled) {
            tabStates[1] = 1;
        } else if ((((BlackjackGame.handTotals[5] >= 21 || BlackjackGame.handTotals[6] >= 21 || aceHandDone) && cardsPlaced) || BlackjackGame.doubled)
                && ctlScreen == 3 && ++timeOut > 15 && settled) {
            int next;
            // A first split hand that reached 21 or more, or a finished split-ace hand, hands
            // control to the split hand on screen 3; anything else goes to the result screen.
            if ((BlackjackGame.handTotals[hand] >= 21 && BlackjackGame.isSplit && !splitHandActive)
                    || (BlackjackGame.splitAces && BlackjackGame.handSizes[hand] == 2 && !splitHandActive)) {
                splitHandActive = true;
                next = 3;
            } else {
                next = 5;
            }
            setScreen(next);
            timeOut = 0;
            tabStates[1] = 1;
            selectedTab = 1;
        }
        // Split aces allow no hits, so the selection is put on tab 0.
        if (BlackjackGame.splitAces) {
            tabStates[1] = 0;
            selectedTab = 0;
        }

        // Maps the total stake to a frame of the player's chip strip. For example, a split at 20
        // plus 20 is 40, giving frame 7, and a stake of 30 with the surrender flag adds 15, giving
        // 45 and frame 4. An unlisted total leaves the frame unchanged.
        switch (BlackjackGame.bets[hand] + (BlackjackGame.isSplit ? BlackjackGame.bets[6] : 0)
                + (BlackjackGame.isSurrendered ? (BlackjackGame.bets[hand] >> 1) : 0)) {
        case 10:
            BlackjackGame.betChips[5] = 0;
            break;
        case 15:
            BlackjackGame.betChips[5] = 5;
            break;
        case 20:
            BlackjackGame.betChips[5] = 1;
            break;
        case 30:
            BlackjackGame.betChips[5] = 2;
            break;
        case 40:
            BlackjackGame.betChips[5] = 7;
            break;
        case 45:
            BlackjackGame.betChips[5] = 4;
            break;
        case 50:
            BlackjackGame.betChips[5] = 3;
            break;
        case 60:
            BlackjackGame.betChips[5] = 8;
            break;
        case 75:
            BlackjackGame.betChips[5] = 6;
            break;
        case 100:
            BlackjackGame.betChips[5] = 9;
            break;
        default:
            return;
        }
    }

    static public void startGame() {
        // Returns from the menu into the game. ctlScreen is set to the saved screen first, so
        // setScreen runs that screen's leave steps. For example, a saved 5 becomes 4, so the round
        // is cleared and the tabs morph back to the chips.
        App.stopMusic();
        RippleScreen.leaveMenu();
        inGame = true;
        ctlScreen = savedScreen;
        setScreen(currentMode = normalizeState(savedScreen));
    }

    private void handleTurn() {
        // Runs once per frame from drawTable. It handles the exit request first, returns when no
        // key is down, and otherwise consumes the key by clearing it at the end.
        updateAvailability();
        // Set by a back key or the exit tab on the previous frame. A split hand whose result was
        // still pending is resolved first, and the current screen is saved so startGame can return
        // to it.
        if (exiting) {
            if (BlackjackGame.isSplit && ctlScreen == 5 && !splitHandActive) {
                splitHandActive = true;
                BlackjackGame.resolveBets();
            }
            if (selectedTab == 6) {
                tabStates[6] = 1;
                lastTabStates[6] = 1;
                selectedTab = ctlScreen == 1 ? lastChip : 1;
            }
            App.playSound(5);
            savedScreen = ctlScreen;
            flush();
            RippleScreen.showMenu(true);
            exiting = false;
            gameKeyDown = 0;
            gameKey = 0;
            keyCode = 0;
            return;
        }
        // gameKeyDown is set only by keyPressed and cleared after each handled key, so a held key
        // acts once.
        if (gameKeyDown == 0) {
            return;
        }

        // Back (13) or fire on the exit tab asks to leave, except in the shop or while SpinScreen
        // has an action queued.
        if ((gameKey == 8 && selectedTab == 6) || gameKey == 13) {
            if (ctlScreen != 6 && !SpinScreen.actionQueued) {
                exiting = true;
            }
        }
        // Back in the shop returns to betting; during a spin it first moves SpinScreen to state 5
        // with 20 frames on its counter, and if it is already in state 5 or 2 it zeroes the
        // counter.
        if (gameKey == 13 && ctlScreen == 6) {
            if (!pictureShown) {
                App.playSound(5);
                setScreen(1);
            } else {
                if (SpinScreen.state != 5 && SpinScreen.state != 2) {
                    App.stopMusic();
                    SpinScreen.state = 5;
                    SpinScreen.frameCounter = 20;
                } else {
                    SpinScreen.frameCounter = 0;
                }
            }
        }
        // While the slot picture is shown, left and right change the slot. A step of 3 modulo 4
        // equals one step left; for example, from slot 0 left tries 3, then 2, up to 5 tries,
        // stopping at the first ready slot.
        if (gameKey != 8 && gameKey != 13 && pictureShown) {
            if (SpinScreen.state == 2 || SpinScreen.state == 5) {
                SpinScreen.frameCounter = 0;
                gameKeyDown = 0;
                gameKey = 0;
                return;
            }
            int step = 0;
            switch (gameKey) {
            case 2: // left
                step = 3;
                break;
            case 5: // right
                step = 1;
                break;
            default:
                break;
            }

            if (step != 0) {
                int target = SpinScreen.selectedIndex;
                int limit = 5;
                while (--limit >= 0) {
                    target = (target + step) % 4;
                    if (SpinScreen.slotReady[target]) {
                        break;
                    }
                }
                if (SpinScreen.selectedIndex != target && SpinScreen.slotReady[target]) {
                    SpinScreen.selectedIndex = target;
                    SpinScreen.frameCounter = 1;
                    SpinScreen.state = 4;
                }
            }
        } else if (gameKey == 2) { // left
            // Moves the shop selection left, wrapping from 1 to itemCount and skipping items
            // neither on offer nor ready. It gives up after itemCount tries, so a row with no
            // valid item cannot loop forever.
            if (ctlScreen == 6) {
                if (!pictureShown && selectedItem != 0) {
                    pulseCount = 10;
                    int tries = 0;
                    do {
                        tries++;
                        if (tries >= itemCount + 1) {
                            break;
                        }
                        selectedItem--;
                        if (selectedItem == 0) {
                            selectedItem = itemCount;
                        }
                    } while (seatStatus[shopOrder[selectedItem]] != 1 && !SpinScreen.slotReady[shopOrder[selectedItem] - 1]);
                }
            } else {
                // On the play screens the tab index wraps below 0 to 6 and steps over disabled
                // tabs. On the betting screen tab 4 is always skipped and tab 5 is skipped when
                // the shop is unavailable.
                selectedTab--;
                if (ctlScreen == 3 || ctlScreen == 5) {
                    // wrap around and skip disabled tabs
                    while (true) {
                        if (selectedTab < 0) {
                            selectedTab += 7;
                        }
                        if (tabStates[selectedTab] != 0) {
                            break;
                        }
                        selectedTab--;
                    }
                } else if (ctlScreen == 1) {
                    if (selectedTab == 5 && !shopAvailable) {
                        selectedTab--;
                    }
                    if (selectedTab == 4) {
                        selectedTab--;
                    }
                }
            }
        } else if (gameKey == 5) { // right
            if (ctlScreen == 6) {
                if (!pictureShown && selectedItem != 0) {
                    pulseCount = 10;
                    int tries = 0;
                    do {
                        tries++;
                        if (tries >= itemCount + 1) {
                            break;
                        }
                        selectedItem++;
                        if (selectedItem > itemCount) {
                            selectedItem = 1;
                        }
                    } while (seatStatus[shopOrder[selectedItem]] != 1 && !SpinScreen.slotReady[shopOrder[selectedItem] - 1]);
                }
            } else {
                // Moving right stops at the first index whose state is non-zero; an index of 7 or
                // more is folded back into 0 to 6 at the end of the method.
                selectedTab++;
                if (ctlScreen == 3 || ctlScreen == 5) {
                    while (tabStates[selectedTab] == 0) {
                        selectedTab++;
                    }
                } else if (ctlScreen == 1) {
                    if (selectedTab == 4) {
                        selectedTab++;
                    }
                    if (selectedTab == 5 && !shopAvailable) {
                        selectedTab++;
                    }
                }
            }
        } else if (gameKey == 6) {
            // Down moves to the preview button (item 0) and up returns to the last item; both only
            // apply on the shop row, not during a spin.
            if (!pictureShown && ctlScreen == 6) {
                pulseCount = 10;
                if (selectedItem > 0) {
                    selectedItem = 0;
                }
            }
        } else if (gameKey == 1) {
            if (!pictureShown && ctlScreen == 6 && selectedItem == 0) {
                selectedItem = lastShopItem;
            }
        }

        // flipCounter must be 0, so fire is ignored while a pressed tab is still being held.
        if (gameKey == 8) {
            if (ctlScreen == 1 && flipCounter == 0) {
                if (selectedTab < 4) {
                    // The chip tabs set the player's bet to 10, 20, 30 or 50 and the matching chip
                    // frame; lastChip remembers it for the next round.
                    switch (selectedTab + 7) {
                    case 7:
                        BlackjackGame.bets[5] = 10;
                        BlackjackGame.betChips[5] = 0;
                        break;
                    case 8:
                        BlackjackGame.bets[5] = 20;
                        BlackjackGame.betChips[5] = 1;
                        break;
                    case 9:
                        BlackjackGame.bets[5] = 30;
                        BlackjackGame.betChips[5] = 2;
                        break;
                    case 10:
                        BlackjackGame.bets[5] = 50;
                        BlackjackGame.betChips[5] = 3;
                        break;
                    default:
                        break;
                    }
                    lastChip = BlackjackGame.betChips[5];
                    App.playSound(5);
                } else if (selectedTab == 5) {
                    App.playSound(5);
                }
            } else if (ctlScreen == 3 && flipCounter == 0) {
                switch (selectedTab) {
                case 0:
                    // With a split, fire on tab 0 while a card still moves ends the slide at once
                    // instead of acting.
                    if ((zigzagIndex > 0 && cardsPlaced || !cardsPlaced) && BlackjackGame.isSplit) {
                        for (int card = -1; ++card < BlackjackGame.handSizes[5];) {
                            cardDeltaX[5][card] = 0;
                            cardDeltaY[5][card] = 0;
                            slideProgress = 100;
                        }
                        if (!cardsPlaced) {
                            slideProgress = 100;
                        }
                        break;
                    }
                    // Otherwise, standing on the first split hand passes play to the split hand;
                    // in every other case the round goes to the result screen.
                    if (BlackjackGame.isSplit && BlackjackGame.handSizes[6] <= 2 && !splitHandActive) {
                        tabStates[1] = 1;
                        selectedTab = 1;
                        splitHandActive = true;
                        break;
                    }
                    setScreen(5);
                    break;
                case 1:
                    // Hit first finishes any running slide. A new card is drawn only when the
                    // previous one has landed, the tab is not held pressed, the active hand is
                    // under 21 and the cards are settled.
                    for (int card = -1; ++card < BlackjackGame.handSizes[5];) {
                        cardDeltaX[5][card] = 0;
                        cardDeltaY[5][card] = 0;
                        slideProgress = 100;
                    }
                    if (cardsPlaced) {
                        if (tabStates[1] != 3 && ((splitHandActive && BlackjackGame.handTotals[6] < 21) || (!splitHandActive && BlackjackGame.handTotals[5] < 21)) && settled) {
                            BlackjackGame.hit(splitHandActive ? 6 : 5);
                        }
                        cardsPlaced = false;
                        break;
                    }
                    slideProgress = 100;
                    break;
                case 2:
                    BlackjackGame.split();
                    break;
                case 3:
                    // Double and surrender can each be used once per round, because their flags
                    // are cleared here; updateAvailability reads them to disable the tabs.
                    if (canDouble) {
                        BlackjackGame.doubleDown();
                    }
                    canDouble = false;
                    break;
                case 4:
                    BlackjackGame.surrender();
                    canSurrender = false;
                    break;
                case 5:
                    setScreen(6);
                    break;
                default:
                    break;
                }
                // The hit tab is left silent because the slide plays its own sound.
                if (selectedTab != 1) {
                    App.playSound(5);
                }
            } else if (ctlScreen == 6) {
                // Fire on the preview button leaves the shop. A fire press while SpinScreen is in
                // state 2 or 5 only zeroes its frame counter.
                if (selectedItem == 0) {
                    App.playSound(5);
                    setScreen(1);
                } else {
                    if (SpinScreen.state == 2 || SpinScreen.state == 5) {
                        SpinScreen.frameCounter = 0;
                        gameKeyDown = 0;
                        gameKey = 0;
                        return;
                    }
                    // Fire during a spin sends it to state 5 with 20 frames and discards the spark
                    // particles.
                    if (pictureShown) {
                        if (sparkStar != null) {
                            sparkStar = null;
                            sparkStar = new int[2][50];
                        }
                        App.stopMusic();
                        SpinScreen.state = 5;
                        SpinScreen.frameCounter = 20;
                    } else if (seatStatus[shopOrder[selectedItem]] == 1 && BlackjackGame.balances[5] >= slotPrices[selectedItem - 1]) {
                        if (!pictureShown) {
                            App.playSound(8);

                            // Buying moves the slot price from the player's balance to the seat's,
                            // marks the seat's slot ready and its status 0, so the seat plays
                            // again.
                            BlackjackGame.balances[shopOrder[selectedItem]] += slotPrices[selectedItem - 1];
                            BlackjackGame.balances[5] -= slotPrices[selectedItem - 1];
                            SpinScreen.slotReady[shopOrder[selectedItem] - 1] = true;
                            seatStatus[shopOrder[selectedItem]] = 0;
                            SpinScreen.selectedIndex = shopOrder[selectedItem] - 1;

                            // The shop row is rendered into offGraphics so the spin screen can
                            // show it as its background after flush frees resources.
                            drawShop(offGraphics);

                            flush();
                            pictureShown = true;
                            try {
                                SpinScreen.loadResources();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            SpinScreen.beginSpin();
                        }
                    } else if (SpinScreen.slotReady[shopOrder[selectedItem] - 1]) {
                        App.playSound(5);

                        SpinScreen.selectedIndex = shopOrder[selectedItem] - 1;
                        drawShop(offGraphics);

                        flush();
                        pictureShown = true;

                        try {
                            SpinScreen.loadResources();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        SpinScreen.beginSpin();
                    } else if (seatStatus[shopOrder[selectedItem]] == 1 && BlackjackGame.balances[5] < slotPrices[selectedItem - 1]) {
                        // Not enough money: restarting pulseCount at 0 makes drawAmount pulse the
                        // price red for the next few frames.
                        pulseCount = 0;
                    }
                }
            }
        }
        // Folds the tab index back into 0 to 6 after any move.
        if (selectedTab >= 7) {
            selectedTab = selectedTab - 7;
        } else if (selectedTab < 0) {
            selectedTab = selectedTab + 7;
        }
        SpinScreen.actionQueued = false;
        gameKeyDown = 0;
        gameKey = 0;
    }

    private static void setScreen(int newMode) {
        // Leave steps run only when the screen really changes, but the entry steps below always
        // run, so calling this with the current screen repeats its entry work.
        if (newMode != ctlScreen) {
            gameKeyDown = 0;
            gameKey = 0;
            keyCode = 0;
            // Leaving the deal or the morph back frees the tab morph frames.
            switch (ctlScreen) {
            case 2:
                swayTick = 0;
                tabMorphs = null;
                ResourceCache.collectGarbage();
                break;
            case 4:
                tabMorphs = null;
                ResourceCache.collectGarbage();
                break;
            // Leaving the result clears the round and snaps the balances. Any seat 1 to 4 under 10
            // becomes status 1 and, the first time, is appended to shopOrder; a seat whose slot is
            // already ready becomes status 2.
            case 5: {
                BlackjackGame.clearRound();
                App.stopMusic();
                for (int seat = 0; ++seat < 6;) {
                    prevValues[seat] = BlackjackGame.balances[seat];
                    pendingDelta[seat] = 0;
                }
                for (int seat = 0; ++seat < 5;) {
                    if (BlackjackGame.balances[seat] < 10) {
                        if (seatStatus[seat] == 0 && !SpinScreen.slotReady[seat - 1]) {
                            shopOrder[++itemCount] = seat;
                        }
                        seatStatus[seat] = 1;
                        if (SpinScreen.slotReady[seat - 1]) {
                            seatStatus[seat] = 2;
                        }
                    }
                }
            }
            break;
            // Leaving the shop drops the snapshot and preview frames, releases spin images and
            // restores the table's resource flags, then reselects the shop tab in state 2.
            case 6: {
                try {
                    previewFrames = null;
                    offImage = null;
                    offGraphics = null;
                    SpinScreen.releaseImages();
                    ResourceCache.orSlotFlagRange(327822, 2);
                    ResourceCache.setSlotFlags(69, 2);
                    ResourceCache.setSlotFlagRange(458886, 2);
                    ResourceCache.reset();
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                for (int tab = 0; ++tab < 6;) {
                    prevValues[tab] = BlackjackGame.balances[tab];
                    pendingDelta[tab] = 0;
                }
                selectedTab = 5;
                lastTabStates[5] = 2;
                tabStates[5] = 2;
            }
            break;
            default:
                break;
            }
        }
        switch (newMode) {
        case 2: {
            pendingReset = false;
            // Entering the deal places the bets and puts every active seat's first two cards back
            // at the deck origin.
            BlackjackGame.placeBets();
            for (int seat = -1; ++seat < 5;) {
                for (int card = 2; --card >= 0;) {
                    if (seatStatus[seat] != 0) {
                        continue;
                    }
                    dealPositions[seat][card][0] = 57;
                    dealPositions[seat][card][1] = 20;
                }
            }
            int dealt = 0;
            // turn alternates the deal order. On an odd turn each seat's two cards get countdowns
            // -10 and -20 in a row before the next seat's; on an even turn one card goes round all
            // seats first. In both cases each later card starts 10 further back.
            if (++turn % 2 != 0) {
                for (int order = -1; ++order < dealOrder.length;) {
                    for (int card = -1; ++card < 2;) {
                        if (seatStatus[dealOrder[order]] == 0) {
                            dealProgress[dealOrder[order]][card] = -10 * ++dealt;
                        }
                    }
                }
            } else {
                for (int card = -1; ++card < 2;) {
                    for (int order = -1; ++order < dealOrder.length;) {
                        if (seatStatus[dealOrder[order]] == 0) {
                            dealProgress[dealOrder[order]][card] = -10 * ++dealt;
                        }
                    }
                }
            }
            // Clearing the flip steps and the sound flag lets every card flip and the deal sound
            // play again for the new round.
            flipSteps[0] = flipSteps[1] = flipSteps[2] = flipSteps[3] = 0;
            dealerFlipSteps[0] = dealerFlipSteps[1] = 0;
            cardSoundPlayed = false;
            initPositions();
            updateAvailability();
            buildTabMorphs();
            ResourceCache.collectGarbage();
            selectedTab = 1;
            BlackjackGame.playRound();
        }
        break;
        case 4: {
            // Entering the morph back starts at frame 2 so drawTabMorphs counts down to 0, and
            // restores the chip tabs with the last chip selected.
            tabMorphFrame = 2;

            for (int tab = 6; ++tab < 11;) {
                tabStates[tab] = 1;
            }
            tabStates[lastChip + 7] = 2;
            selectedTab = lastChip;

            buildTabMorphs();
        }
        break;
        case 5:
            // The result timer starts now; resolveBets runs for the first hand, and drawResult
            // runs it again for a split hand.
            elapsed = 0;
            resultSoundPlayed = false;
            resultStart = System.currentTimeMillis();
            splitHandActive = false;
            BlackjackGame.resolveBets();
            break;
        case 6:
            flush();
            // Opens the shop on the first item on offer, or on the last viewed item. The table is
            // then drawn once into a fresh 176 by 204 offscreen image, which drawShop blits every
            // frame.
            if (hasOffer) {
                for (int item = 0; ++item < itemCount + 1;) {
                    selectedItem = item;
                    if (seatStatus[shopOrder[selectedItem]] == 1) {
                        break;
                    }
                }
            } else {
                selectedItem = lastShopItem;
            }

            offImage = Image.createImage(176, 204);
            offGraphics = offImage.getGraphics();
            instance.drawTable(offGraphics);
            ResourceCache.collectGarbage();
            sparkStar = null;
            sparkStar = new int[2][50];
            drawing = true;
            previewFrames = RippleScreen.buildOutlineMorph(images[11][1], images[11][2], 2);
            drawing = false;
            ResourceCache.clearSlotFlagRange(69, 2);
            ResourceCache.orSlotFlagRange(458886, 2);
            try {
                ResourceCache.setSlotFlagRange(327822, 2);
                ResourceCache.reset();
                Thread.sleep(200);
            } catch (Exception e) {
            }
            flush();
            break;
        default:
            break;
        }
        // Both fields are set together so applyScreen sees no out-of-game transition pending.
        ctlScreen = newMode;
        currentMode = newMode;
    }

    private static int normalizeState(int mode) {
        // Called when returning from the menu. saveState first finishes all animations, then every
        // seat's first two cards are marked fully dealt.
        saveState();
        for (int seat = -1; ++seat < 6;) {
            for (int card = 2; --card >= 0;) {
                dealProgress[seat][card] = 100;
            }
        }

        // Screens that cannot be resumed directly are mapped: the morph back and the shop resume
        // on betting, the result resumes as the morph back, and an unfinished deal resumes as the
        // play screen.
        if (mode == 4) {
            mode = 1;
        }
        if (mode == 5) {
            mode = 4;
        }
        if (mode == 6) {
            mode = 1;
        }
        if (mode == 2 && !allFull) {
            mode = 3;
        }
        return mode;
    }

    public static void saveState() {
        // Snaps every moving player card to its slot and treats the current slide position as its
        // resting place, so nothing is left mid-move.
        if (!settled) {
            for (int card = -1; ++card < BlackjackGame.handSizes[5];) {
                drawnPositions[5][card][0] = cardPositions[5][card][0];
                drawnPositions[5][card][1] = cardPositions[5][card][1];
                drawnOffsetX[5][card] = 0;
                drawnOffsetY[5][card] = 0;
            }
            for (int card = -1; ++card < BlackjackGame.handSizes[6];) {
                drawnPositions[6][card][0] = cardPositions[6][card][0];
                drawnPositions[6][card][1] = cardPositions[6][card][1];
                drawnOffsetX[6][card] = 0;
                drawnOffsetY[6][card] = 0;
            }
            restPos[1] = slidePos[1];
            restPos[0] = slidePos[0];
            settled = true;
        }
        // A result past its first 500 ms is ended: unsplit rounds go straight to the morph back,
        // while split rounds set pendingReset so drawResult moves on to the second hand.
        if (ctlScreen == 5 && elapsed > 500) {
            App.stopMusic();
            if (!BlackjackGame.isSplit) {
                setScreen(4);
            } else {
                pendingReset = true;
            }
        }
        // Cards that had not got far are set to 80 so they finish in a few frames, and the rest
        // are set to 100.
        for (int seat = -1; ++seat < 6;) {
            for (int card = 2; --card >= 0;) {
                dealProgress[seat][card] = dealProgress[seat][card] < 80 ? 80 : 100;
            }
        }
        for (int card = -1; ++card < BlackjackGame.handSizes[5];) {
            cardDeltaX[5][card] = 0;
            cardDeltaY[5][card] = 0;
            slideProgress = 100;
        }
        for (int seat = 0; ++seat < 6;) {
            pendingDelta[seat] = 0;
            prevValues[seat] = BlackjackGame.balances[seat];
        }
    }

    public final void keyPressed(int key) {
        // Presses during the three frames after a screen change are discarded.
        if (keyBlockFrames > 0) {
            gameKeyDown = 0;
            keyCode = 0;
            gameKey = 0;
            return;
        }

        // The '#' key exits from any screen once the block frames have passed.
        if (key == 35) { // '#'
            App.exit();
            return;
        }

        // In game, the press is only recorded here; handleTurn acts on it during the next frame.
        if (inGame) {
            gameKeyDown = 1;
            keyCode = key;
            gameKey = mapKey(keyCode);

            switch (keyCode) {
            case 42: // '*'
                // The '*' key leaves to the menu unless the slot picture is showing. From the shop
                // it resumes on betting and frees the shop snapshot first.
                if (!pictureShown) {
                    try {
                        if (ctlScreen == 6) {
                            prevScreen = 1;
                            ResourceCache.orSlotFlagRange(327822, 2);
                            offGraphics = null;
                            offImage = null;
                            previewFrames = null;
                        } else {
                            prevScreen = currentMode = ctlScreen;
                        }
                        inGame = false;

                        ResourceCache.orSlotFlag(69, 2);
                        ResourceCache.orSlotFlagRange(458886, 2);

                        flush();
                        SpinScreen.scheduleAction(-1, 0);
                        App.playSound(0);
                        return;
                    } catch (Exception e) {
                    }
                }
                break;
            case 48: // '0'
                App.toggleSound();
                break;
            case 55: // '7'
                // The '7' and '9' keys are given action codes 11 and 12 here, after mapKey turned
                // them into 0.
                gameKey = 11;
                break;
            case 57: // '9'
                gameKey = 12;
                break;
            default:
                break;
            }

            if (gameKey != 13) {
                // A player total of 21 or more on an unsplit hand skips straight to the result.
                if (BlackjackGame.handTotals[5] >= 21 && !BlackjackGame.isSplit && ctlScreen == 3) {
                    saveState();
                    setScreen(5);
                    return;
                }
                // Any other key pressed during an animation finishes the animation at once and is
                // then dropped, so it does not also count as a move.
                if (ctlScreen == 2 || ctlScreen == 4 || ctlScreen == 5
                        || ((!settled || !cardsPlaced || BlackjackGame.doubled) && ctlScreen == 3)) {
                    timeOut = 0;
                    saveState();
                    gameKey = 0;
                    keyCode = 0;
                    gameKeyDown = 0;
                    return;
                }
            }
        } else if (RippleScreen.screens != null && SpriteAnimator.currentSprite != RippleScreen.screens[7] && SpriteAnimator.currentSprite != RippleScreen.screens[8]) {
            // Out of game, presses go into the one-deep queue that paint drains, except while the
            // menu animation shows either of the two sprites screens[7] and screens[8].
            if (!keyPending) {
                keyPending = true;
                keyCode = key;
                return;
            }
            keyQueued = true;
            queuedKey = key;
        }
    }

    public final void keyReleased(int key) {
        // In game, a release clears the held key so the next press registers as new.
        if (inGame) {
            gameKey = 0;
            keyCode = 0;
            gameKeyDown = 0;
            return;
        }
        if (key == 35) {
            return;
        }
        // Out of game, releases use the same one-deep queue as presses.
        if (!releasePending) {
            releasePending = true;
            pendingRelease = key;
            return;
        }
        releaseQueued = true;
        queuedRelease = key;
    }

    // Maps raw key codes to the action codes the screens use
    static public int mapKey(int c) {
        int k = 0;
        // Returns MIDP game-action values: 1 up, 2 left, 5 right, 6 down, 8 fire, 9 and 10 game A
        // and B. 13 marks the back keys, the number keys 1 to 6 and 8 are mapped directly, and
        // other codes go through getGameAction, with 0 on failure.
        switch (c) {
        case -23:
        case -22:
        case -8:
        case 8:
        case 22:
        case 23:
            k = 13;
            break;
        case -21:
        case 21:
        case 53:
            k = 8;
            break;
        case 35:
        case 42:
        case 55:
        case 57:
            k = 0;
            break;
        case 49:
            k = 9;
            break;
        case 50:
            k = 1;
            break;
        case 51:
            k = 10;
            break;
        case 52:
            k = 2;
            break;
        case 54:
            k = 5;
            break;
        case 56:
            k = 6;
            break;
        default:
            try {
                k = instance.getGameAction(c);
            } catch (Exception e) {
            }
            break;
        }
        return k;
    }

    public void run() {
        // A task thread and the render thread share this method. taskId is read before waking
        // startTask, which is waiting on instance with taskId set.
        int task = taskId;

        synchronized (instance) {
            instance.notifyAll();
        }

        // A task runs once and the thread ends; any Throwable from it exits the application.
        if (task >= 0) {
            try {
                runTask(task);
            } catch (Throwable tw) {
                App.exit();
            }
            return;
        }

        while (!STOPPED) {
            synchronized (renderThread) {
                try {
                    // With animation on, the loop wakes at least every 50 ms; otherwise it sleeps
                    // until signalRender or setAnimated notifies it.
                    if (!repaintPending) {
                        if (animated) {
                            renderThread.wait(50L);
                        } else {
                            renderThread.wait();
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Nothing happens if there is no reason to draw. If a paint is still running,
            // paintBusy is set so paint's finally block wakes this loop when it ends.
            if (!animated && !repaintPending || (paintBusy = paintState == 1)) {
                continue;
            }
            // Resetting the handshake to 0 is what lets the requested paint draw.
            paintState = 0;
            try {
                instance.repaint(0, 0, 176, 205);
            } catch (Exception e) {
                // MicroEmulator 2.0.4: EventDispatcher.put races its own thread over the pending paint
            }
        }
    }

    static private void signalRender() {
        // Does nothing while a repaint is already pending, so repeated calls do not pile up
        // notifications; the yield gives the render thread a chance to run.
        if (!repaintPending) {
            synchronized (renderThread) {
                repaintPending = true;
                renderThread.notify();
            }
        }
        Thread.yield();
    }

    static public Thread startTask(int task) {
        // startTask holds the instance lock while starting the thread and only releases it in
        // wait. The new thread cannot reach its notifyAll before the caller is waiting, so the
        // wake-up is not lost.
        Thread thread = new Thread(instance);
        taskId = task;
        synchronized (instance) {
            thread.start();
            try {
                instance.wait();
            } catch (Exception e) {
            }
        }
        return thread;
    }

    /**
     * Switches continuous animation on or off.
     *
     * @param animated - gameplay animation.
     */
    static public void setAnimated(boolean animated) {
        GameCanvas.animated = animated;

        // The notify wakes a render thread sleeping in the untimed wait, so turning animation on
        // takes effect at once.
        synchronized (renderThread) {
            renderThread.notify();
        }
    }

    private static void drawCard(Graphics g, int posX, int posY, boolean faceUp, int cardIdx) {
        // The stored card index is rotated by one rank: 48 to 51 become 0 to 3 and every other
        // index moves up by 4. The low 2 bits then give the suit and the rest the rank.
        if (cardIdx > 47) {
            cardIdx -= 48;
        } else {
            cardIdx += 4;
        }
        Image image;
        int drawX;
        int drawY;

        if (faceUp) {
            g.setClip(posX, posY, 23, 33);
            int suit = cardIdx & 3;
            // Resource 71 holds two 33-pixel card blanks stacked; suits 0 and 1 use the top one
            // and suits 2 and 3 the bottom one.
            g.drawImage(ResourceCache.getImage(71), posX, posY - (suit >> 1) * 33, 0);
            int rank = cardIdx >> 2;
            int base;
            int row;
            // cardCoords holds 6 ints per entry: source x, source y, width, height, and the x and
            // y inset on the card. The centre picture comes from one of the first four entries by
            // suit for ranks below 10, or from entry 8 onward by rank.
            if (rank >= 10) {
                base = 48;
                row = rank - 10;
            } else {
                base = 0;
                row = suit;
            }
            int shiftX = base + row * 6;
            int srcX = cardCoords[shiftX];
            int srcY = cardCoords[++shiftX];
            int w = cardCoords[++shiftX];
            int h = cardCoords[++shiftX];
            int dx = cardCoords[++shiftX];
            int dy = cardCoords[++shiftX];
            int clipX;
            int clipY;
            g.setClip(clipX = posX + dx, clipY = posY + dy, w, h);
            g.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY, 0);

            // The suit mark at entry 24 plus suit is drawn at the top right and mirrored to the
            // bottom left, whose glyph is 30 pixels lower in resource 70.
            shiftX = suit * 6 + 24;
            srcX = cardCoords[shiftX];
            srcY = cardCoords[++shiftX];
            w = cardCoords[++shiftX];
            h = cardCoords[++shiftX];
            dx = cardCoords[++shiftX];
            dy = cardCoords[++shiftX];
            g.setClip(clipX = posX + 23 - dx - w, clipY = posY + dy, w, h);
            g.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY, 0);
            g.setClip(clipX = posX + dx, clipY = posY + 33 - dy - h, w, h);
            g.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY - 30, 0);

            // The rank glyph at entry 11 plus rank is drawn top left and mirrored to the bottom
            // right; suits 2 and 3 read it 11 pixels lower in the strip.
            shiftX = rank * 6 + 66;
            srcX = cardCoords[shiftX];
            srcY = cardCoords[++shiftX] + ((suit & 2) == 0 ? 0 : 11);
            w = cardCoords[++shiftX];
            h = cardCoords[++shiftX];
            dx = cardCoords[++shiftX];
            dy = cardCoords[++shiftX];
            g.setClip(clipX = posX + dx, clipY = posY + dy, w, h);
            g.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY, 0);
            g.setClip(clipX = posX + 23 - dx - w, clipY = posY + 33 - dy - h, w, h);
            image = ResourceCache.getImage(70);
            drawX = clipX - srcX;
            drawY = clipY - srcY - 30;
        } else {
            // Face-down cards draw the card back image whole.
            image = ResourceCache.getImage(72);
            drawX = posX;
            drawY = posY;
        }
        g.drawImage(image, drawX, drawY, 0);
        resetClip(g);
    }

    private static int digitCount(int value) {
        // Counts decimal digits, giving 1 for 0 and 4 for 1234; any negative value also gives 1.
        int digits = 1;
        while ((value /= 10) > 0) {
            digits++;
        }
        return digits;
    }

    /**
     * Draws a right-aligned number with the given digit images.
     *
     * @param g - the object Graphics. @param value - the value. @param digits -
     *        number of digit places @param right - the right edge @param y - the Y position @param imgType - the digit colour
     */
    private static void drawNumber(Graphics g, int value, int digits, int right, int y, int imgType) {
        // Draws right-aligned digits at a 6-pixel pitch, each picked from the strip by shifting it
        // by digit * 5 inside a 5 by 6 clip. A 6-place number first clears its area to black.
        int place = 0;
        int x = right - 5;
        boolean negative = value < 0;
        value = negative ? -value : value;
        int width = digits * 6 - 1;
        if (digits == 6) {
            g.setColor(0);
            g.fillRect(right - width, y - 6, width, 6);
        }

        // The loop runs at least once, so 0 draws one digit. Remaining places are padded with the
        // strip's first glyph, so with 6 places the value 42 shows as 000042.
        for (; value > 0 || place == 0; place++) {
            int digit = value % 10;
            value /= 10;
            x = right - (place * 6) - 5;
            g.setClip(right - width, y - 6, width, 6);
            g.clipRect(x, y - 6, 5, 6);
            g.drawImage(digitImages[imgType], x - (digit * 5), y - 6, 0);
        }
        // A negative number gives up one place for the minus bar, which is drawn as a 3 by 2
        // rectangle one place left of the last digit. For example, -5 in 6 places shows a minus
        // and then 00005.
        if (negative) {
            digits--;
        }
        for (; place < digits; place++) {
            x = right - (place * 6) - 5;
            g.setClip(x, y - 6, 5, 6);
            g.drawImage(digitImages[imgType], x, y - 6, 0);
        }

        if (negative) {
            g.setColor(imgType == 0 ? 0x00ffffff : (imgType == 2 ? 0x00ff0000
                    : (imgType == 3 ? 0x0000ffff : 0)));
            x -= 6;
            g.setClip(x, y - 6, 5, 6);
            g.fillRect(x + 1, y - 3 - 1, 3, 2);
        }
        resetClip(g);
    }

    private static void drawSmallDigits(Graphics g, int n, int x, int y) {
        // Same method as drawNumber with the small digit strip: 6-pixel glyphs at a 7-pixel pitch,
        // right edge at x, baseline at y.
        int digits = digitCount(n);
        int place = 0;
        int width = digits * 7 - 1;

        for (; n > 0 || place == 0; place++) {
            int digit = n % 10;
            n /= 10;
            int px = x - 7 * place - 6;
            g.setClip(x - width, y - 7, width, 7);
            g.clipRect(px, y - 7, 6, 7);
            g.drawImage(ResourceCache.getImage(78), px - digit * 6, y - 7, 0);
        }

        for (; place < digits; place++) {
            int px = x - 7 * place - 6;
            g.setClip(px, y - 7, 6, 7);
            g.drawImage(ResourceCache.getImage(78), px, y - 7, 0);
        }

        resetClip(g);
    }

    private static void drawAmount(Graphics g, int value, int x,
            int y, boolean affordable) {
        // pulse = |pulseCount % 8 - 4| sets the tint strength to 256 - pulse * 64. For example,
        // pulseCount 4 gives pulse 0 and a fully red price, and pulseCount 0 gives pulse 4 and no
        // tint. The pulse runs until pulseCount reaches 9.
        int pulse = Math.abs((pulseCount % 8) - 4);
        int digits = digitCount(value);
        int place = 0;
        Image image;

        // an unaffordable price pulses red for a few frames
        if (!affordable && ++pulseCount < 9) {
            // The bytes are copied before tinting, so the recolouring is not written into the
            // array ResourceCache returned, and a fresh image is decoded each pulsing frame.
            byte[] data = new byte[ResourceCache.getBytes(78).length];

            System.arraycopy(ResourceCache.getBytes(78), 0, data, 0, data.length);

            applyTint(data, 0x00ff0000, 256 - pulse * 64);
            image = Image.createImage(data, 0, data.length);
        } else {
            image = ResourceCache.getImage(78);
        }

        int width = digits * 7 - 1;

        for (; value > 0 || place == 0; place++) {
            int digit = value % 10;
            value /= 10;
            int px = x - 7 * place - 6;
            g.setClip(x - width, y - 7, width, 7);
            g.clipRect(px, y - 7, 6, 7);
            g.drawImage(image, px - digit * 6, y - 7, 0);
        }

        for (; place < digits; place++) {
            int px = x - 7 * place - 6;
            g.setClip(px, y - 7, 6, 7);
            g.drawImage(image, px, y - 7, 0);
        }

        resetClip(g);
    }

    private static void drawSparks(Graphics g, int x, int y, int offset) {
        // Two stars circle the point in opposite phase, the second with mirrored offsets. Each
        // tick moves them 6 steps through the 256-step table, with radius 16 in x and 20 in y.
        sparkTick++;
        for (int i = -1; ++i < 2;) {
            int[] sp = sparkStar[i];

            int starX = x + (i == 1 ? -1 : 1) * 16
                    * ResourceCache.getBytes(9)[(sparkTick % 128 * 6) & 0xff] / 127;

            int starY = y + (i == 1 ? -1 : 1) * 20
                    * ResourceCache.getBytes(9)[(sparkTick % 128 * 6 + 64) & 0xff] / 127;

            // The star sprite switches between frames 33 and 22 every 4 ticks.
            g.drawRegion(ResourceCache.getImage(147), (sparkTick & 4) == 0 ? 33 : 22, 0, 11, 11,
                    0, starX, starY, 0);

            // each particle is 5 ints: life, vx, vy, x, y
            boolean spawned = false;
            // Particles are read from the end: life, x velocity, y velocity, x, y. At most one
            // free slot (life 0) per star is reused each frame; it starts at the star with life 10
            // and a random velocity offset by 9 so it can go either way.
            for (int j = sp.length - 1; j > 0;) {
                int life = sp[j];
                if (life == 0) {
                    if (spawned) {
                        j -= 5;
                        continue;
                    }

                    spawned = true;

                    sp[j--] = 10;
                    sp[j--] = BlackjackGame.nextRandom() % 18 - 9;
                    sp[j--] = BlackjackGame.nextRandom() % 18 - 9;
                    sp[j--] = starX;
                    sp[j--] = starY;
                    continue;
                }
                // A live particle ages by 1 each frame and moves by velocity * (10 - life) / 10.
                // Its stored y also grows by (10 - life) / 5 each frame, so it falls faster as it
                // ages.
                life--;
                sp[j--] = life;
                int vx = sp[j--];
                int vy = sp[j--];
                int px = sp[j--] + vx * (10 - life) / 10;
                int py = (sp[j] += (10 - life) / 5) + vy * (10 - life) / 10;
                j--;
                // The sprite frame follows life: lives 9 to 5 use x 11 and lives 4 to 0 use x 0. A
                // particle at 0 frees its slot for the next spawn.
                g.drawRegion(ResourceCache.getImage(147), 11 * (2 * life / 10), 0, 11,
                        11, 0, px, py, 0);
            }
        }
    }

    private static void resetClip(Graphics g) {
        // The in-game area is 204 pixels high; paint's own clip adds the bottom row.
        g.setClip(0, 0, 176, 204);
    }

    // Blends the palette of a PNG towards a colour and rewrites the PLTE chunk CRC
    private static void applyTint(byte[] data, int color, int amount) {
        // color is split into red, green and blue bytes, and the palette is found by matching the
        // four chunk-type bytes in plte. Each palette channel is moved amount/256 of the way to
        // the target: an ace-high 200 towards 0 at 140 becomes 90, and amount 256 sets it exactly.
        byte[] plte = new byte[]{80, 76, 84, 69};
        int i = 0, match = 0, max = data.length;
        int[] chunk = new int[3];

        for (int j = 3; --j >= 0;) {
            chunk[j] = color >> ((2 - j) << 3) & 0xff;
        }

        while (i < max) {
            match = (data[i++] == plte[match]) ? match + 1 : 0;
            if (match >= 4) {
                break;
            }
        }

        if (i < max) {
            // Only the low two bytes of the big-endian chunk length are read; they cover any
            // palette, since one holds at most 256 three-byte entries.
            int chunkSize = (data[i - 5] & 0xFF) + ((data[i - 6] & 0xFF) << 8);
            int pos = i - 1;
            int offset = i - 4;
            int entry = 0;
            while (chunkSize-- > 0) {
                pos++;
                int ch = data[pos] & 0xff;
                int palet = chunk[entry++ % 3];
                // Both branches move the channel towards the target by the same fraction, one from
                // below and one from above, so no result passes the target.
                if (ch < palet) {
                    data[pos] = (byte) (ch + ((palet - ch) * amount >> 8));
                    continue;
                }
                data[pos] = (byte) (palet + ((ch - palet) * (256 - amount) >> 8));
            }

            // The CRC covers the 4 type bytes and the palette data, then is written big-endian
            // over the 4 bytes right after the chunk, so the decoder accepts the modified palette.
            pos++;
            int crc = (int) (crc32(data, offset, pos - offset) & ~0L);

            data[pos] = (byte) (crc >> 24 & 0xff);
            pos++;
            data[pos] = (byte) (crc >> 16 & 0xff);
            pos++;
            data[pos] = (byte) (crc >> 8 & 0xff);
            pos++;
            data[pos] = (byte) (crc & 0xff);
        }
    }

    private static long crc32(byte[] data, int offset, int length) {
        // Table-driven CRC-32: the register starts at all ones, each byte indexes the table with
        // the low 8 bits of register xor byte, and the result is inverted at the end.
        long crc = 4294967295L;
        for (int i = offset; i < offset + length; i++) {
            crc = crcTable[(int) (crc ^ data[i]) & 0xff] ^ (crc >> 8);
        }
        return crc ^ 0xffffffffL;
    }

    private static void applyScreen() throws Exception {
        // Leaves the old out-of-game screen, releasing spin images or leaving the menu, and enters
        // the new one. It repeats while an init step changes currentMode again.
        while (ctlScreen != currentMode) {
            switch (ctlScreen) {
            case -3:
                SpinScreen.releaseImages();
                break;
            case -2:
                RippleScreen.leaveMenu();
                break;
            default:
                break;
            }

            ResourceCache.collectGarbage();
            switch (ctlScreen = currentMode) {
            case -3:
                SpinScreen.initResources();
                break;
            case -2:
                RippleScreen.initGame();
                break;
            case -1:
                if (RippleScreen.frame == -1) {
                    RippleScreen.buildRipple();
                }
                break;
            default:
                break;
            }

            // Keys queued for the old screen are dropped, and the next three frames ignore
            // presses, so a key meant for one screen does not act on the next.
            releasePending = false;
            releaseQueued = false;
            keyPending = false;
            keyQueued = false;
            keyBlockFrames = 3;
        }
    }

    private static void runTask(int taskId) throws Exception {
        // Only task 0 does anything; it starts the game through RippleScreen.
        switch (taskId) {
        case 0:
            RippleScreen.startGame();
            break;
        default:
            break;
        }
    }

    private void renderFrame(Graphics g) throws Throwable {
        // Out of game, the intro screen draws ripple frames 0 to 34, builds the splash at frame
        // 35, and then draws nothing more here.
        if (!inGame) {
            // outside the game
            switch (ctlScreen) {
            case -3:
                SpinScreen.paint(g);
                break;
            case -2:
                exiting = false;
                SpriteAnimator.renderFrame(g);
                break;
            case -1:
                if (RippleScreen.frame >= 0 && RippleScreen.frame <= 34) {
                    RippleScreen.drawRipple(g);
                    break;
                }
                if (RippleScreen.frame == 35) {
                    RippleScreen.buildSplash();
                }
                break;
            default:
                break;
            }
        } else {
            // inside the game
            if (ctlScreen < 1) {
                // In game, screens below 1 draw nothing.
                return;
            }

            try {
                // When drawShop renders into offGraphics the table is skipped, because the
                // snapshot already holds it.
                if (g != offGraphics) {
                    drawTable(g);
                }

                switch (ctlScreen) {
                case 2:
                    drawDeal(g);
                    // The deal screen counts the morph frame up to 2 and holds it there, while
                    // screen 4 counts it down.
                    drawTabMorphs(g, (tabMorphFrame = (tabMorphFrame >= 2 ? 2 : tabMorphFrame + 1)));
                    break;
                case 4:
                    drawTabMorphs(g, --tabMorphFrame);
                    break;
                case 5:
                    drawResult(g);
                    break;
                case 6:
                    drawShop(g);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                App.exit();
            }
        }

        // The overlay is drawn on settled menu screens once SpriteAnimator's counter is negative,
        // and over the slot picture in game.
        if (ctlScreen == currentMode && SpriteAnimator.frameCounter < 0 && !inGame || inGame && pictureShown) {
            RippleScreen.paintOverlay(g);
        }
    }

    private static void handleMenuKey(int keyCode, int action) throws Exception {
        // Menu keys: '0' toggles sound only when App.VISUAL_FLAG is set, and '#' exits; the rest
        // go to the current screen's own key handler.
        if (App.VISUAL_FLAG && keyCode == 48) {
            App.toggleSound();
            return;
        }

        if (keyCode == 35) {
            App.exit();
            return;
        }

        switch (ctlScreen) {
        case -3:
            SpinScreen.handleKey(action);
            break;
        case -2:
            SpriteAnimator.onKey(action);
            return;
        case -1:
            return;
        default:
            break;
        }
    }
}
