import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements ScreenLayout, Runnable, GameConstants {

    public static boolean STOPPED;
    public static int taskId;
    public static Thread renderThread;
    public static volatile int paintState;
    public static boolean paintBusy;
    public static boolean repaintPending;
    public static boolean animated;
    public static int queuedKey;
    public static int pendingRelease;
    public static int queuedRelease;
    public static boolean keyQueued;
    public static boolean releaseQueued;
    public static boolean keyPending;
    public static boolean releasePending;
    public static GameCanvas instance;
    public static boolean inGame;
    public static int currentMode;
    public static int MAXODEPTH = 8;
    public static Image[][] images;
    public static Object[] indicatorFrames;
    public static Object[] previewFrames;
    public static Object[][] btnFrames = new Object[4][];
    public static Object[][] tabMorphs;
    public static Image[] digitImages = new Image[4];
    public static Image[] items = new Image[8];
    public static int tabFrame;
    public static boolean drawing;
    public static int backgroundColor = 0xFF000000;
    public static int tabStates[] = new int[11];
    public static int lastTabStates[] = new int[11];
    public static int ctlScreen;
    public static boolean paused;
    public long pauseStart;
    public static int shopTick;
    public static Graphics offGraphics;
    public static Image offImage;
    public static int lastSelected = 1;
    public static int previewTick;
    public static int soundId;
    public static boolean resultSoundPlayed;
    public static long elapsed;
    public static int tabMorphFrame = 0;
    public static int tabVisible[] = new int[7];
    public static int tabOrder[] = new int[7];
    public static int itemCount = 0;
    public static int swayTick;
    public int zigzagIndex;
    public static boolean allReady;
    public static int dealProgress[][] = new int[7][12];
    public static boolean allFull = true;
    public static int cardDeltaX[][] = new int[7][12];
    public static int cardDeltaY[][] = new int[7][12];
    public static int offsets[] = { 0, 1, 2, 3, 4, 3, 2, 1 };
    public static boolean soundFlag;
    public static int flipSteps[] = new int[4];
    public static int dealerFlipSteps[] = new int[2];
    public static int cardPositions[][][] = new int[7][12][2];
    public static int drawnPositions[][][] = new int[7][12][2];
    public static int drawnOffsetX[][] = new int[7][12];
    public static int drawnOffsetY[][] = new int[7][12];
    public static int dealTargets[][][] = new int[7][12][2];
    public static int dealPositions[][][] = new int[7][12][2];
    public static boolean settled = true;
    public static boolean cardsPlaced = true;
    public static int restPos[] = new int[2];
    public static int slidePos[] = new int[2];
    public static int slideDeltaX;
    public static int slideDeltaY;
    public static int progress;
    public int layoutSide;
    public static int prevValues[] = new int[7];
    public static int pendingDelta[] = new int[7];
    public boolean increasing[] = new boolean[7];
    public static int indicatorCount;
    public static int indicatorStime;
    public static int indicatorStep;
    public static long indicatorTime;
    public static int flipCounter = 0;
    public static boolean canDouble;
    public static boolean canSurrender;
    public static boolean canSplit;
    public static boolean hasSlotAvailable;
    public static boolean hasSpecial;
    public static int selectedSlot;
    public static int selectedItem;
    public static boolean splitHandActive;
    public static boolean pictureShown;
    public static int timeOut;
    public static boolean exiting;
    public static int lastSelectedItem;
    public static int savedScreen;
    public static int prevScreen;
    public static int turn;
    public static long pausedTotal;
    public static int dealOrder[] = { 2, 1, 5, 4, 3, 0 };
    public static boolean pendingReset;
    public static int keyCode;
    public static int gameKeyDown;
    public static int gameKey;
    public static int keyBlockFrames;
    public static int pulseCount = 10;
    public static int sparkTick;
    public static int sparkStar[][] = new int[2][50];
    public static long[] crcTable = new long[256];

    static {
        final int quantity[] = { 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0 };
    }

    // CRC-32 lookup table used when a recoloured PNG palette is written back
    static {
        int n, k;
        long c;
        for (n = 0; n < 256; n++) {
            c = (long) n;
            for (k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (0xedb88320L ^ (c >> 1)) : (c >> 1);
            }
            crcTable[n] = c;
        }
    }

    public GameCanvas(boolean animated) {
        instance = this;
        setFullScreenMode(true);
        ctlScreen = 0;
        GameCanvas.animated = animated;
        taskId = -1;
        instance = this;
        (renderThread = new Thread(this)).start();
    }

    static final public void refresh() {
        App.extraCount++;
        signalRender();
    }

    public static void flush() {
        ResourceCache.orSlotFlagRange(4128838, 2);
        ResourceCache.orSlotFlagRange(3080278, 2);
        try {
            ResourceCache.reset();
        } catch (Exception ee) {
        }
    }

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

            for (int l = 0; l < 4; l++) {
                items[l] = ResourceCache.getImage(196681 + l);
                byte[] imageBytes = ResourceCache.getBytes(196681 + l);
                applyTint(imageBytes, 0xff000000, 140);
                items[l + 4] = Image.createImage(imageBytes, 0, imageBytes.length);
                drawing = true;
                btnFrames[l] = RippleScreen.buildOutlineMorph(items[l], items[l + 4], 2);
                drawing = false;

                refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] workByteDatas = ResourceCache.getBytes(77);

        digitImages[0] = Image.createImage(workByteDatas, 0, workByteDatas.length);
        applyTint(workByteDatas, 0x00ffff00, 256);
        digitImages[1] = Image.createImage(workByteDatas, 0, workByteDatas.length);
        applyTint(workByteDatas, 0x00ff0000, 256);
        digitImages[2] = Image.createImage(workByteDatas, 0, workByteDatas.length);
        applyTint(workByteDatas, 0x0000ffff, 256);
        digitImages[3] = Image.createImage(workByteDatas, 0, workByteDatas.length);

        refresh();
        ResourceCache.collectGarbage();
    }

    public static void loadSprites() {
        images = new Image[12][4];
        int c_count = -1;
        for (int ring = -1; ++ring < 7;) {
            for (int cFX = -1; ++cFX < 4;) {
                images[ring][cFX] = ResourceCache.getImage(86 + ++c_count);
            }
            refresh();
        }
        c_count = -1;
        for (int ring = 6; ++ring < 12;) {
            for (int cFX = -1; ++cFX < 4;) {
                images[ring][cFX] = ResourceCache.getImage(114 + ++c_count);
            }
        }
        refresh();

        drawing = true;
        indicatorFrames = RippleScreen.buildOutlineMorph(images[5][1], ResourceCache.getImage(133), 2);
        drawing = false;
    }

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

    public final void paint(Graphics graphics) {
        if (App.destroying) {
            return;
        }

        if ((animated || repaintPending) && paintState == 0 && !paused) {
            try {
                synchronized (renderThread) {
                    paintState = 1;
                }
                applyScreen();

                if (!keyPending && keyQueued) {
                    keyPending = true;
                    keyQueued = false;
                    keyCode = queuedKey;
                }

                if (keyPending) {
                    handleMenuKey(keyCode, mapKey(keyCode));
                    keyPending = false;
                }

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

                    if (paintBusy && !repaintPending) {
                        Thread.yield();
                        renderThread.notify();
                    }
                }
            }
        }

        graphics.setClip(0, 0, 176, 205);
        graphics.setColor(0);
        graphics.fillRect(0, 204, 176, 1);
    }

    public final void hideNotify() {
        paused = true;
        pauseStart = System.currentTimeMillis();
        App.stopMusic();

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
        paused = false;
        pausedTotal += System.currentTimeMillis() - pauseStart;
    }

    private void swapBuffers(Graphics graphics) {
        resetClip(graphics);
        final boolean flagV = ResourceCache.isLoaded(69);

        if (!pictureShown) {
            if (flagV || graphics == offGraphics) {
                graphics.drawImage(ResourceCache.getImage(69), 0, 0, 0);
            }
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
        if (!pictureShown && flagV) {
            drawBoard(graphics);
        }
    }

    /**
     * Draws the bonus slot selection screen, or the running slot game.
     *
     * @param dr_Gics - the object Graphics.
     */
    private static void drawSlots(Graphics dr_Gics) {
        resetClip(dr_Gics);
        int tm = Math.abs((++shopTick >> 1) % 8 - 4);
        if (selectedItem != 0) {
            lastSelected = selectedItem;
        }

        if ((SpinScreen.state == 2 || !pictureShown) && dr_Gics != offGraphics) {
            dr_Gics.drawImage(offImage, 0, 0, 0);
        }
        if (pictureShown) {
            try {
                SpinScreen.paint(dr_Gics);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        int width = itemCount * (32 + (24 / itemCount));
        int start_pos = ((176 - width) / 2) + 0;
        dr_Gics.drawImage(ResourceCache.getImage(144), 21 - (itemCount > 2 ? (10 * (itemCount - 2)) : 0), 30, 0);
        dr_Gics.drawImage(ResourceCache.getImage(143), 130 + (itemCount > 2 ? (10 * (itemCount - 2)) : 0), 30, 0);
        if (itemCount > 2) {
            for (int i = 0; ++i < itemCount - 1;) {
                dr_Gics.drawImage(ResourceCache.getImage(145), 45 - (10 * i), 30, 0);
                dr_Gics.drawImage(ResourceCache.getImage(145), 130 + (10 * (i - 1)), 30, 0);
            }
        }
        dr_Gics.drawImage(ResourceCache.getImage(142), 45, 30, 0);
        for (int i = -1; ++i < itemCount;) {
            int xp = (itemCount > 1 ? (start_pos + ((width - 32) * i) / (itemCount - 1)) : 72);
            if (tabVisible[tabOrder[i + 1]] != 0 || SpinScreen.slotReady[tabOrder[i + 1] - 1]) {
                dr_Gics.drawImage(items[tabOrder[i + 1] - 1], xp, 35, 0);
            }
            if (selectedItem == i + 1) {
                if (tabVisible[tabOrder[i + 1]] == 1) {
                    drawAmount(dr_Gics, slotPrizes[i], 89 + ((slotPrizes[i] == 500 ? 3 : 4) * 6) / 2, 91,
                            BlackjackGame.balances[5] >= slotPrizes[i]);
                }
                if (dr_Gics != offGraphics) {
                    drawSparks(dr_Gics, xp + 16 - 5, 50, tm);
                }
            }
            if (((tabVisible[tabOrder[i + 1]] != 0) || SpinScreen.slotReady[tabOrder[i + 1] - 1])
                    && tabVisible[tabOrder[i + 1]] != 1) {
                dr_Gics.drawImage(ResourceCache.getImage(146), xp + 32 - 16 + 5, 62, 0);
            }
        }
        if (selectedItem == 0) {
            if (sparkStar != null) {
                sparkStar = (int[][]) null;
                sparkStar = new int[2][50];
            }
            drawPreview(dr_Gics);
            return;
        }
        dr_Gics.drawImage(images[11][0], 75, 105, 0);
    }

    /**
     * Draw the animated character preview.
     * @param dr_Gics the Graphics context
     */
    private static void drawPreview(Graphics dr_Gics) {
        int j = 1 - Math.abs(((++previewTick >> 1) % 2) - 1);
        Object frame;
        Image imageFrame;
        int[] dataFrame;
        frame = previewFrames[j];
        if (frame instanceof Image) {
            imageFrame = (Image) frame;
            dr_Gics.drawImage(imageFrame, 75, 105, 0);
        } else {
            dataFrame = (int[]) frame;
            dr_Gics.drawRGB(dataFrame, 0, 25, 75, 105, 25, 25, true);
        }
    }

    /**
     * Draw the result timer animation and handle game flow.
     * @param dr_Gics the Graphics context
     */
    private static void drawTimer(Graphics dr_Gics) {
        elapsed = System.currentTimeMillis() - pausedTotal;
        if (elapsed > 500) {
            if (elapsed < 5500 && (elapsed % 1000) > 500) {
                if (!resultSoundPlayed) {
                    App.playSound(soundId);
                    resultSoundPlayed = true;
                }
                dr_Gics.drawImage(ResourceCache.getImage(82 + BlackjackGame.outcomes[splitHandActive ? 6 : 5]), 61, 60, 0);
            }
            if (elapsed > 7000 || pendingReset) {
                pendingReset = false;
                if (!splitHandActive && BlackjackGame.isSplit) {
                    elapsed = 0;
                    pausedTotal = System.currentTimeMillis() + 2000;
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
     * @param dr_Gics the Graphics context
     */
    private void drawBoard(Graphics dr_Gics) {
        int ctlFrameA;
        int frameIdx;

        if (ctlScreen == 3 || ctlScreen == 5 || ctlScreen == 2) {
            resetClip(dr_Gics);
            for (ctlFrameA = -1; ++ctlFrameA < 5;) {
                if (ctlFrameA == 4) {
                    dr_Gics.setClip(trayOutline[ctlFrameA][0], trayOutline[ctlFrameA][1], 24, 24);
                    dr_Gics.drawImage(ResourceCache.getImage(80), trayOutline[ctlFrameA][0] - (BlackjackGame.handActions[ctlFrameA + 1] * 24),
                            trayOutline[ctlFrameA][1], 0);
                } else if (tabVisible[ctlFrameA + 1] != 1 && tabVisible[ctlFrameA + 1] != 2) {
                    dr_Gics.setClip(trayOutline[ctlFrameA][0], trayOutline[ctlFrameA][1], 19, 19);
                    dr_Gics.drawImage(ResourceCache.getImage(79), trayOutline[ctlFrameA][0] - (BlackjackGame.handActions[ctlFrameA + 1] * 19),
                            trayOutline[ctlFrameA][1], 0);
                }
            }

            if (ctlScreen == 3 || ctlScreen == 5) {
                drawRow(dr_Gics);
                resetClip(dr_Gics);
                for (ctlFrameA = -1; ++ctlFrameA < 4;) {
                    if ((tabVisible[ctlFrameA + 1] == 1) || tabVisible[ctlFrameA + 1] == 2) {
                        continue;
                    }
                    int bX = BlackjackGame.handSizes[ctlFrameA + 1] > 2 && ctlScreen == 5 ? BlackjackGame.handSizes[ctlFrameA + 1] : 2;
                    for (frameIdx = -1; ++frameIdx < bX;) {
                        int distFrag = (bX <= 3 ? 25 : (bX > 5 ? 5 : 15));
                        dealTargets[ctlFrameA][frameIdx][0] = buttonOutline[ctlFrameA][0] + 12
                                * ResourceCache.getBytes(9)[(frameIdx * distFrag * (ctlFrameA % 2 == 0 ? -1 : 1) + slotAngles[ctlFrameA]) & 0xff]
                                / 127;
                        dealTargets[ctlFrameA][frameIdx][1] = buttonOutline[ctlFrameA][1] + 12
                                * ResourceCache.getBytes(9)[(frameIdx * distFrag * (ctlFrameA % 2 == 0 ? -1 : 1) + slotAngles[ctlFrameA] + 64) & 0xff]
                                / 127;
                        dr_Gics.drawImage(ResourceCache.getImage(81), dealTargets[ctlFrameA][frameIdx][0], dealTargets[ctlFrameA][frameIdx][1], 0);
                    }
                }

                if (ctlScreen == 3) {
                    drawHand(dr_Gics, splitHandActive ? 6 : 5);
                }
                if (ctlScreen == 5) {
                    for (ctlFrameA = -1; ++ctlFrameA < 6;) {
                        if ((tabVisible[ctlFrameA] == 1) || tabVisible[ctlFrameA] == 2) {
                            continue;
                        }
                        if (ctlFrameA != 0 && ctlFrameA != 5) {
                            drawNumber(dr_Gics, BlackjackGame.handTotals[ctlFrameA],
                                    digitCount(BlackjackGame.handTotals[ctlFrameA]),
                                    pointerOutline[ctlFrameA][0],
                                    pointerOutline[ctlFrameA][1], BlackjackGame.outcomes[ctlFrameA]);
                            continue;
                        }
                        if (splitHandActive && ctlFrameA == 5) {
                            if (!settled && BlackjackGame.isSplit) {
                                continue;
                            }
                            drawSmallDigits(dr_Gics, BlackjackGame.handTotals[6],
                                    pointerOutline[ctlFrameA][0] + (digitCount(BlackjackGame.handTotals[6]) == 2 ? 6 : 3),
                                    pointerOutline[ctlFrameA][1]);
                            continue;
                        }
                        if (!settled && BlackjackGame.isSplit && ctlFrameA != 0) {
                            continue;
                        }

                        drawSmallDigits(dr_Gics, BlackjackGame.handTotals[ctlFrameA],
                                pointerOutline[ctlFrameA][0] + (ctlFrameA == 5 && digitCount(BlackjackGame.handTotals[5]) == 2 ? 6 : 3),
                                pointerOutline[ctlFrameA][1]);
                    }
                }
            }

        }
        resetClip(dr_Gics);
        for (ctlFrameA = 0; ++ctlFrameA < 6;) {
            if (prevValues[ctlFrameA] != BlackjackGame.balances[ctlFrameA] && pendingDelta[ctlFrameA] == 0) {
                pendingDelta[ctlFrameA] = Math.abs(BlackjackGame.balances[ctlFrameA] - prevValues[ctlFrameA]);
                increasing[ctlFrameA] = prevValues[ctlFrameA] < BlackjackGame.balances[ctlFrameA];
            }
            if (pendingDelta[ctlFrameA] > 0) {
                if (ctlScreen == 5) {
                    if (elapsed > 5500) {
                        pendingDelta[ctlFrameA] = pendingDelta[ctlFrameA] < 7 ? 0 : pendingDelta[ctlFrameA] - 7;
                    }
                } else if (ctlScreen == 1 || ctlScreen == 2) {
                    pendingDelta[ctlFrameA] = pendingDelta[ctlFrameA] < 3 ? 0 : pendingDelta[ctlFrameA] - 3;
                } else {
                    if (ctlScreen == 3) {
                        pendingDelta[ctlFrameA] = pendingDelta[ctlFrameA] < 4 ? 0 : pendingDelta[ctlFrameA] - 4;
                    }
                }
            }
            if (ctlScreen == 4) {
                pendingDelta[ctlFrameA] = 0;
            }

            prevValues[ctlFrameA] = BlackjackGame.balances[ctlFrameA] + (pendingDelta[ctlFrameA] * (increasing[ctlFrameA] ? -1 : 1));

            if (tabVisible[ctlFrameA] != 2) {
                drawNumber(dr_Gics, prevValues[ctlFrameA], ctlFrameA == 5 ? 7 : 6,
                        panelOutline[ctlFrameA - 1][0], panelOutline[ctlFrameA - 1][1], ctlFrameA == 5 ? 3 : (tabVisible[ctlFrameA] == 0 ? 0 : 2));
            }
            if (ctlFrameA == 5 || tabVisible[ctlFrameA] == 2) {
                continue;
            }
            resetClip(dr_Gics);
            if (tabVisible[ctlFrameA] == 1 && ctlScreen == 1) {
                drawButton(dr_Gics, ctlFrameA - 1, frameOutline[ctlFrameA - 1][0], frameOutline[ctlFrameA - 1][1]);
                continue;
            }
            dr_Gics.drawImage(items[ctlFrameA - 1], frameOutline[ctlFrameA - 1][0], frameOutline[ctlFrameA - 1][1], 0);
        }
        if (ctlScreen == 1 || ctlScreen == 4) {
            dr_Gics.drawImage(ResourceCache.getImage(134), 23, 0, 0);
            dr_Gics.drawImage(ResourceCache.getImage(141), 95, 0, 0);
        }
    }

    private static void initPositions() {
        int u = -1;
        while (++u < 2) {
            dealTargets[5][u][0] = 64 + (25 * u);
            dealTargets[5][u][1] = 128;
        }
        for (int j = 0; ++j < 5;) {
            for (int l2 = -1; ++l2 < 2;) {
                dealTargets[j][l2][0] = buttonOutline[j - 1][0] + 12
                        * ResourceCache.getBytes(9)[(l2 * 25 * (j % 2 != 0 ? -1 : 1) + slotAngles[j - 1]) & 0xff] / 127;
                dealTargets[j][l2][1] = buttonOutline[j - 1][1] + 12
                        * ResourceCache.getBytes(9)[(l2 * 25 * (j % 2 != 0 ? -1 : 1) + slotAngles[j - 1] + 64) & 0xff] / 127;
            }
        }
        for (int l = -1; ++l < 2;) {
            dealTargets[0][l][0] = 66 + (25 * l);
            dealTargets[0][l][1] = 46;
        }
    }

    private void drawProgress(Graphics dr_Gics) {

        allReady = true;
        allFull = true;
        if (turn % 2 == 0) {
            for (int l1 = -1; ++l1 < 2;) {
                for (int k2 = -1; ++k2 < dealOrder.length;) {
                    int gridCount = dealOrder[k2];
                    drawCell(dr_Gics, gridCount, l1);
                    if (dealProgress[gridCount][l1] <= 0) {
                        allReady = false;
                    }
                    if (dealProgress[gridCount][l1] != 100) {
                        allFull = false;
                    }
                }
            }
        } else {
            for (int i2 = -1; ++i2 < dealOrder.length;) {
                for (int i3 = -1; ++i3 < 2;) {
                    int anim = dealOrder[i2];
                    drawCell(dr_Gics, anim, i3);
                    if (dealProgress[anim][i3] <= 0) {
                        allReady = false;
                    }
                    if (dealProgress[anim][i3] != 100) {
                        allFull = false;
                    }
                }
            }
        }
        if (allFull) {
            App.stopMusic();
        }
        zigzagIndex = (zigzagIndex != 0 || !allReady) ? offsets[++swayTick % offsets.length] : 0;
        layoutSide = (swayTick % offsets.length) > (offsets.length / 2) ? 0 : 1;
        dr_Gics.drawImage(ResourceCache.getImage(134 + zigzagIndex), 23, 0, 0);
        dr_Gics.drawImage(ResourceCache.getImage(141), 95, 0, 0);
    }

    private void drawCell(Graphics dr_Gics, int x_2, int y_2) {
        if (dealPositions[x_2][y_2][0] != dealTargets[x_2][y_2][0] && cardDeltaX[x_2][y_2] == 0
                && (x_2 <= 1 || cardDeltaX[x_2 - 1][y_2] != 57)) {
            cardDeltaX[x_2][y_2] = dealTargets[x_2][y_2][0] - 57;
        }
        if (dealPositions[x_2][y_2][1] != dealTargets[x_2][y_2][1] && cardDeltaY[x_2][y_2] == 0
                && (x_2 <= 1 || cardDeltaY[x_2 - 1][y_2] != 20)) {
            cardDeltaY[x_2][y_2] = dealTargets[x_2][y_2][1] - 20;
        }
        if (dealProgress[x_2][y_2] > 0 || (layoutSide == 0 && zigzagIndex > 0 && zigzagIndex <= 5)) {
            if (dealProgress[x_2][y_2] < 90) {
                if (x_2 != 2 || dealProgress[x_2][y_2] <= 0) {
                    dealProgress[x_2][y_2] += (x_2 == 0 && dealProgress[x_2][y_2] > 0 ? 20 : 10);
                } else if (dealProgress[x_2][y_2] < 60) {
                    dealProgress[x_2][y_2] += 40;
                } else {
                    dealProgress[x_2][y_2] = 100;
                }
            } else {
                dealProgress[x_2][y_2] = 100;
            }
        }
        resetClip(dr_Gics);
        if (dealProgress[x_2][y_2] > 0) {
            if (!soundFlag) {
                soundFlag = true;
                App.playSound(6);
            }
            if (tabVisible[x_2] != 0) {
                return;
            }
            if ((x_2 != 5 && (x_2 != 0 || y_2 != 0 || (turn % 2 == 0 && dealProgress[x_2][1] <= 0)))
                    || dealProgress[x_2][y_2] != 100 || dealPositions[y_2][x_2][0] != 57 + cardDeltaX[x_2][y_2]) {
                dr_Gics.drawImage(ResourceCache.getImage((x_2 != 0 && x_2 != 5 ? 81 : 72)),
                        dealPositions[y_2][x_2][0] = 57 + cardDeltaX[x_2][y_2] * dealProgress[x_2][y_2] / 100,
                        dealPositions[y_2][x_2][1] = 20 + cardDeltaY[x_2][y_2] * dealProgress[x_2][y_2] / 100, 0);
            } else if (x_2 == 5) {
                if (flipSteps[y_2] < 10) {
                    flipSteps[y_2] += 2;
                    // flip the card by drawing it column by column, squeezed horizontally
                    for (int s_2 = -1; ++s_2 < 23 - 2 * flipSteps[y_2];) {
                        dr_Gics.setClip(dealPositions[y_2][x_2][0] + flipSteps[y_2] + s_2,
                                dealPositions[y_2][x_2][1], 1, 33);
                        dr_Gics.drawImage(
                                ResourceCache.getImage(72),
                                dealPositions[y_2][x_2][0] + flipSteps[y_2] + s_2
                                - (s_2 * 23 - 1) / (23 - 2 * flipSteps[y_2] - 1),
                                dealPositions[y_2][x_2][1], 0);
                    }
                    resetClip(dr_Gics);
                    return;
                }
                drawCard(dr_Gics, dealPositions[y_2][x_2][0], dealPositions[y_2][x_2][1], true, BlackjackGame.handCards[5][y_2]);
            } else if (x_2 == 0) {
                if (dealerFlipSteps[y_2] < 10) {
                    dealerFlipSteps[y_2] += 2;
                    for (int s_3 = -1; ++s_3 < 23 - 2 * dealerFlipSteps[y_2];) {
                        dr_Gics.setClip(dealPositions[y_2][x_2][0] + dealerFlipSteps[y_2] + s_3,
                                dealPositions[y_2][x_2][1], 1, 33);
                        dr_Gics.drawImage(
                                ResourceCache.getImage(72),
                                dealPositions[y_2][x_2][0] + dealerFlipSteps[y_2] + s_3
                                - (s_3 * 23 - 1) / (23 - 2 * dealerFlipSteps[y_2] - 1),
                                dealPositions[y_2][x_2][1], 0);
                    }
                    resetClip(dr_Gics);
                    return;
                }
                drawCard(dr_Gics, dealPositions[y_2][x_2][0], dealPositions[y_2][x_2][1], true, BlackjackGame.handCards[0][y_2]);
            }
        }
    }

    /**
     * Computes the target position of one card of the player's hand (5) or split hand (6).
     */
    public static void layoutCard(int hand, int card) {
        if (hand == 5) {
            int count = BlackjackGame.handSizes[5] + (!cardsPlaced && !splitHandActive ? -1 : 0);
            int left = BlackjackGame.isSplit ? (splitHandActive ? 35 : 62) : 45;
            int span = BlackjackGame.isSplit ? (splitHandActive ? 25 : 52) : 85;
            cardPositions[5][card][1] = BlackjackGame.isSplit && splitHandActive ? 131 : 128;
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
                cardPositions[6][card][0] = left + (span - 23) * card / (count > 1 ? count - 1 : 1) * (!splitHandActive ? -1 : 1);
            } else {
                cardPositions[6][card][0] = left + ((span - count * 23) / 2 + card * 25) * (!splitHandActive ? -1 : 1);
            }
        }
    }

    private void drawRow(Graphics dr_Gics) {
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
            drawCard(dr_Gics, baseX + shiftX, 46, ctlScreen != 3 || c != 1, BlackjackGame.handCards[0][c]);
        }
        if (slidePos[0] != restPos[0] && (slideDeltaX == 0 || Math.abs(slideDeltaX) == 57)) {
            slidePos[0] = 57;
            slideDeltaX = restPos[0] - 57;
            progress = 0;
        }
        if (slidePos[1] != restPos[1] && (slideDeltaY == 0 || Math.abs(slideDeltaY) == 20)) {
            slidePos[1] = 20;
            slideDeltaY = restPos[1] - 20;
            progress = 0;
            flipSteps[3] = 0;
            flipSteps[2] = 0;
        }
        if (allReady) {
            progress = progress < 90 ? progress + (progress > 0 && progress < 70 ? (progress > 40 ? 20 : 20) : 15) : 100;
        }
        cardsPlaced = false;
        if (slideDeltaY == 0 && slideDeltaX == 0 || progress == 100) {
            cardsPlaced = true;
        }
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
            if (drawnPositions[5][c][0] != 0 && drawnPositions[5][c][0] != cardPositions[5][c][0] && drawnOffsetX[5][c] == 0) {
                drawnOffsetX[5][c] = cardPositions[5][c][0] - drawnPositions[5][c][0];
            }
            if (drawnPositions[5][c][1] != 0 && cardPositions[5][c][1] != drawnPositions[5][c][1] && drawnOffsetY[5][c] == 0) {
                drawnOffsetY[5][c] = cardPositions[5][c][1] - drawnPositions[5][c][1];
            }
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
            if (cardsPlaced && c == BlackjackGame.handSizes[5] - 1 && (!splitHandActive && progress == 100 || flipSteps[2] > 0) && flipSteps[2] < 10
                    && (BlackjackGame.handSizes[5] > 2 && !BlackjackGame.isSplit
                            || BlackjackGame.isSplit && !splitHandActive && drawnOffsetY[5][c] == 0 && BlackjackGame.handSizes[5] > 1)
                    && (ctlScreen != 5 || ctlScreen == 5 && !BlackjackGame.isSplit)) {
                flipSteps[2] += 2;
                for (int s_2 = -1; ++s_2 < 23 - 2 * flipSteps[2];) {
                    dr_Gics.setClip((drawnPositions[5][c][0] = cardPositions[5][c][0] - drawnOffsetX[5][c]) + flipSteps[2] + s_2,
                            drawnPositions[5][c][1] = cardPositions[5][c][1] - drawnOffsetY[5][c], 1, 33);
                    dr_Gics.drawImage(ResourceCache.getImage(72),
                            drawnPositions[5][c][0] + flipSteps[2] + s_2 - (s_2 * 23 - 1) / (23 - 2 * flipSteps[2] - 1),
                            drawnPositions[5][c][1], 0);
                }
                resetClip(dr_Gics);
                continue;
            }
            drawCard(dr_Gics, drawnPositions[5][c][0] = cardPositions[5][c][0] - drawnOffsetX[5][c],
                    drawnPositions[5][c][1] = cardPositions[5][c][1] - drawnOffsetY[5][c], true, BlackjackGame.handCards[5][c]);
        }
        if (BlackjackGame.isSplit) {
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
                    for (int s_2 = -1; ++s_2 < 23 - 2 * flipSteps[3];) {
                        dr_Gics.setClip((drawnPositions[6][c][0] = cardPositions[6][c][0] - drawnOffsetX[6][c]) + flipSteps[3] + s_2,
                                drawnPositions[6][c][1] = cardPositions[6][c][1] - drawnOffsetY[6][c], 1, 33);
                        dr_Gics.drawImage(ResourceCache.getImage(72),
                                drawnPositions[6][c][0] + flipSteps[3] + s_2 - (s_2 * 23 - 1) / (23 - 2 * flipSteps[3] - 1),
                                drawnPositions[6][c][1], 0);
                    }
                    resetClip(dr_Gics);
                    continue;
                }
                drawCard(dr_Gics, drawnPositions[6][c][0] = cardPositions[6][c][0] - drawnOffsetX[6][c],
                        drawnPositions[6][c][1] = cardPositions[6][c][1] - drawnOffsetY[6][c], true, BlackjackGame.handCards[6][c]);
            }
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
        resetClip(dr_Gics);
        if (slidePos[1] == restPos[1] && slidePos[0] == restPos[0]) {
            soundFlag = false;
            allReady = false;
            restPos[0] = 57;
            slidePos[0] = 57;
            restPos[1] = 20;
            slidePos[1] = 20;
        } else {
            if (!soundFlag) {
                soundFlag = true;
                App.playSound(7);
            }
            slidePos[0] = 57 + slideDeltaX * progress / 100;
            slidePos[1] = 20 + slideDeltaY * progress / 100;
            if (slidePos[0] != 57 && slidePos[1] != 20) {
                dr_Gics.drawImage(ResourceCache.getImage(72), slidePos[0], slidePos[1], 0);
            }
        }
        if (slidePos[0] == restPos[0] && slidePos[1] == restPos[1]) {
            zigzagIndex = 0;
            dr_Gics.drawImage(ResourceCache.getImage(134), 23, 0, 0);
            dr_Gics.drawImage(ResourceCache.getImage(141), 95, 0, 0);
        } else {
            if (!allReady) {
                zigzagIndex = Math.abs(++swayTick % (2 * (MAXODEPTH - 4) + 1) - (MAXODEPTH - 4));
            }
            dr_Gics.drawImage(ResourceCache.getImage(134 + zigzagIndex), 23, 0, 0);
            dr_Gics.drawImage(ResourceCache.getImage(141), 95, 0, 0);
            allReady = false;
            if (zigzagIndex == 0) {
                allReady = true;
            }
        }
    }

    public static void resetSlides() {
        for (int c = -1; ++c < 12;) {
            drawnPositions[5][c][0] = 0;
            drawnPositions[5][c][1] = 0;
            drawnPositions[6][c][0] = 0;
            drawnPositions[6][c][1] = 0;
        }
        for (int o = 0; ++o < 6;) {
            pendingDelta[o] = 0;
            prevValues[o] = BlackjackGame.balances[o];
        }
    }

    private void drawHand(Graphics dr_Gics, int ctlRef) {
        if (BlackjackGame.handSizes[ctlRef] == 1 || !cardsPlaced || (!settled && BlackjackGame.isSplit)) {
            return;
        }
        int score = 0;
        for (int y_2 = -1; ++y_2 < BlackjackGame.handSizes[ctlRef];) {
            score += BlackjackGame.cardValues[BlackjackGame.handCards[ctlRef][y_2] >> 2];
        }
        // the best total counts at most one ace as 11
        int best = score;
        int cardIdx = -1;
        for (int y_2 = -1; ++y_2 < BlackjackGame.handSizes[ctlRef];) {
            if (y_2 != cardIdx && BlackjackGame.cardValues[BlackjackGame.handCards[ctlRef][y_2] >> 2] == 11 && best > 21) {
                cardIdx = y_2;
                best -= 10;
            }
        }
        int lowest;
        if (score != 21 || BlackjackGame.handSizes[ctlRef] != 2) {
            int hard = score;
            for (int u = -1; ++u < BlackjackGame.handSizes[ctlRef];) {
                if (BlackjackGame.cardValues[BlackjackGame.handCards[ctlRef][u] >> 2] == 11) {
                    hard -= 10;
                }
            }
            lowest = hard;
        } else {
            lowest = best;
        }
        final int original_score = digitCount(best) == 2 ? 6 : 3;
        int lowShift = digitCount(lowest) == 2 ? 6 : 3;
        if (best == lowest) {
            drawSmallDigits(dr_Gics, best, pointerOutline[ctlRef][0] + original_score, pointerOutline[ctlRef][1]);
            return;
        }
        drawSmallDigits(dr_Gics, best, pointerOutline[ctlRef][0] - 3, pointerOutline[ctlRef][1]);
        drawSmallDigits(dr_Gics, lowest, pointerOutline[ctlRef][0] + 3 + (2 * lowShift),
                pointerOutline[ctlRef][1]);
        dr_Gics.setClip(pointerOutline[ctlRef][0] - 3,
                pointerOutline[ctlRef][1] - 7, 6, 7);
        dr_Gics.drawImage(ResourceCache.getImage(78),
                pointerOutline[ctlRef][0] - 3 - 60,
                pointerOutline[ctlRef][1] - 7, 0);
    }

    private static void drawTabMorphs(Graphics dr_Gics, int ctlFrame) {
        for (int slot = -1; ++slot < 4;) {
            Object frame;
            Image imageFrame;
            int[] dataFrame;
            frame = tabMorphs[slot][ctlFrame];
            if (frame instanceof Image) {
                imageFrame = (Image) frame;
                dr_Gics.drawImage(imageFrame, slot * 25 + (0), 179, 0);
            } else {
                dataFrame = (int[]) frame;
                dr_Gics.drawRGB(dataFrame, 0, 25, slot * 25 + (0), 179, 25, 25, true);
            }
            dr_Gics.drawImage(images[4][tabStates[4]], 100, 179, 0);
        }
        if (exiting && ctlScreen == 2) {
            for (int u = -1; ++u < 2;) {
                dr_Gics.drawImage(images[u][0], u * 25 + (0), 179, 0);
            }
        }
        if (ctlFrame >= 2 && allFull) {
            setScreen(3);
        }
        if (ctlFrame <= 0) {
            setScreen(1);
        }
    }

    private static void drawIndicator(Graphics dr_Gics) {
        Image imageFrame;
        int[] dataFrame;
        Object frame;
        frame = indicatorFrames[indicatorStep];
        if (frame instanceof Image) {
            imageFrame = (Image) frame;
            dr_Gics.drawImage(imageFrame, 125, 179, 0);
        } else {
            dataFrame = (int[]) frame;
            dr_Gics.drawRGB(dataFrame, 0, 25, 125, 179, 25, 25, true);
        }
    }

    private static void drawButton(Graphics dr_Gics, int idx, int x_2, int y_2) {
        int zIndex = 1 - indicatorStep;
        Object frame;
        int hd[]; // the colors of the image
        frame = btnFrames[idx][zIndex];
        if (frame instanceof Image) {
            dr_Gics.drawImage((Image) frame, x_2, y_2, 0);
        } else {
            hd = (int[]) frame;
            drawRgbClipped(dr_Gics, hd, 0, 32, x_2, y_2, 32, 40, true);
        }
    }

    public static void drawRgbClipped(Graphics g, int[] rgbdata, int offset, int scanlen, int x, int y, int w, int h, boolean javabug) {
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
                g.drawRGB(rgbdata, offset, scanlen, x, y, w, h, javabug);
            } catch (Exception e) {
            }
        }
    }

    private void drawTabs(Graphics dr_Gics, int ctlMode) {
        if (ctlMode == 6) {
            for (int tabA = -1; ++tabA < 4;) {
                dr_Gics.drawImage(images[tabA + 7][1], tabA * 25 + (0), 179, 0);
            }
        } else if (ctlMode == 1) {
            for (int tabA = -1; ++tabA < 4;) {
                if ((lastTabStates[tabA + 7] != 3 || ++flipCounter >= 7)) {

                    if (lastTabStates[tabA + 7] == 3) {
                        flipCounter = 0;
                        if (ctlMode != 6) {
                            setScreen(2);
                        }
                    }
                    if (tabStates[tabA + 7] != 0) {
                        tabStates[tabA + 7] = 1;
                    }
                    if (tabA == selectedSlot) {
                        tabStates[tabA + 7] = 2;
                        if (gameKey == 8 && gameKeyDown == 1) {
                            tabStates[tabA + 7] = 3;
                        }
                    }
                    lastTabStates[tabA + 7] = tabStates[tabA + 7];
                }
                if (exiting) {
                    lastTabStates[tabA + 7] = 0;
                }
                dr_Gics.drawImage(images[tabA + 7][lastTabStates[tabA + 7]], tabA * 25 + (0), 179, 0);
            }
        } else if (ctlMode == 3 || ctlMode == 5) {
            for (int tabB = -1; ++tabB < 5;) {
                if (lastTabStates[tabB] != 3 || ++flipCounter >= 7) {
                    if (lastTabStates[tabB] == 3) {
                        if (tabB == 4 && flipCounter == 7) {
                            selectedSlot = 1;
                        }
                        flipCounter = 0;
                    }
                    if (tabStates[tabB] != 0) {
                        tabStates[tabB] = 1;
                    }
                    if (tabB == selectedSlot) {
                        tabStates[tabB] = 2;
                        if (gameKey == 8 && gameKeyDown == 1) {
                            tabStates[tabB] = 3;
                        }
                    }
                    if (ctlMode == 5) {
                        tabStates[tabB] = 0;
                    }

                    lastTabStates[tabB] = tabStates[tabB];
                }
                if (exiting) {
                    lastTabStates[tabB] = 0;
                }
                dr_Gics.drawImage(images[tabB][lastTabStates[tabB]], tabB * 25 + (0), 179, 0);
            }
        }
        for (int tabC = 4; ++tabC < 7;) {
            if ((lastTabStates[tabC] != 3 || ++flipCounter >= 7)) {

                if (lastTabStates[tabC] == 3) {
                    flipCounter = 0;
                    if (tabC == 5 && ctlMode != 6) {
                        setScreen(6);
                    }
                }
                if (tabStates[tabC] != 0) {
                    tabStates[tabC] = 1;
                }
                if (tabC == selectedSlot) {
                    tabStates[tabC] = 2;
                    if (gameKey == 8 && gameKeyDown == 1) {
                        tabStates[tabC] = 3;
                    }
                }
                if (ctlMode == 5) {
                    tabStates[tabC] = 0;
                }
                if (exiting) {
                    tabStates[tabC] = 0;
                    if (selectedSlot == 6) {
                        tabStates[selectedSlot] = 3;
                    }
                }
                lastTabStates[tabC] = tabStates[tabC];
            }
            if (hasSpecial) {
                indicatorStep = Math.abs((++indicatorCount >> 1) % 2 - 1);
                if (indicatorStime == 6) {
                    indicatorTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - indicatorTime < 5000) {
                    indicatorStep = 0;
                    indicatorStime = 0;
                } else {
                    if (indicatorStep == 0 && indicatorStime < 6) {
                        indicatorStime += 1;
                    }
                }
            }

            if (tabC == 5 && hasSpecial && lastTabStates[tabC] == 1 && ctlMode == 1) {
                drawIndicator(dr_Gics);
                continue;
            }
            dr_Gics.drawImage(images[tabC][lastTabStates[tabC]], tabC * 25 + (0), 179, 0);

        }
    }

    /**
     * Works out which action tabs are available in the current state.
     */
    private static void updateAvailability() {
        int ctlFrameB = 5;
        int zIndex = -1;
        while (++zIndex < 11) {
            tabStates[zIndex] = 1;
        }
        boolean twoCards = BlackjackGame.handSizes[ctlFrameB] == 2 && ctlScreen != 5;
        tabStates[3] = canDouble && twoCards && !BlackjackGame.isSplit && !BlackjackGame.isSurrendered ? 1 : 0;
        tabStates[4] = canSurrender && twoCards && !BlackjackGame.isSurrendered && !BlackjackGame.isSplit
                && (BlackjackGame.handTotals[ctlFrameB] != 21) ? 1 : 0;
        tabStates[2] = canSplit && twoCards && !BlackjackGame.isSurrendered ? 1 : 0;
        hasSlotAvailable = false;
        hasSpecial = false;
        for (zIndex = 0; ++zIndex < 5;) {
            if (tabVisible[zIndex] == 1) {
                hasSpecial = true;
            }
            if ((tabVisible[zIndex] == 1) || SpinScreen.slotReady[zIndex - 1]) {
                hasSlotAvailable = true;
            }
        }
        tabStates[ctlFrameB] = hasSlotAvailable && ctlScreen == 1 ? 1 : 0;
        if (BlackjackGame.isSplit && settled && (BlackjackGame.handSizes[ctlFrameB] > 1)) {
            tabStates[2] = 0;
            if (selectedSlot == 2) {
                selectedSlot = 1;
            }
        }
        boolean flagB = BlackjackGame.insuranceOffered
                && ((BlackjackGame.handSizes[6] == 2 && splitHandActive) || (BlackjackGame.handSizes[ctlFrameB] == 2 && !splitHandActive));

        if (!flagB && (((BlackjackGame.handTotals[ctlFrameB] < 21 || splitHandActive) && BlackjackGame.handTotals[6] < 21)
                || tabStates[1] == 0 || ctlScreen == 1) && !BlackjackGame.doubled) {
            tabStates[1] = 1;
        } else if ((((BlackjackGame.handTotals[5] >= 21 || BlackjackGame.handTotals[6] >= 21 || flagB) && cardsPlaced) || BlackjackGame.doubled)
                && ctlScreen == 3 && ++timeOut > 15 && settled) {
            int ctlFrame;
            if ((BlackjackGame.handTotals[ctlFrameB] >= 21 && BlackjackGame.isSplit && !splitHandActive)
                    || (BlackjackGame.insuranceOffered && BlackjackGame.handSizes[ctlFrameB] == 2 && !splitHandActive)) {
                splitHandActive = true;
                ctlFrame = 3;
            } else {
                ctlFrame = 5;
            }
            setScreen(ctlFrame);
            timeOut = 0;
            tabStates[1] = 1;
            selectedSlot = 1;
        }
        if (BlackjackGame.insuranceOffered) {
            tabStates[1] = 0;
            selectedSlot = 0;
        }

        switch (BlackjackGame.bets[ctlFrameB] + (BlackjackGame.isSplit ? BlackjackGame.bets[6] : 0)
                + (BlackjackGame.isSurrendered ? (BlackjackGame.bets[ctlFrameB] >> 1) : 0)) {
        case 10:
            BlackjackGame.handActions[5] = 0;
            break;
        case 15:
            BlackjackGame.handActions[5] = 5;
            break;
        case 20:
            BlackjackGame.handActions[5] = 1;
            break;
        case 30:
            BlackjackGame.handActions[5] = 2;
            break;
        case 40:
            BlackjackGame.handActions[5] = 7;
            break;
        case 45:
            BlackjackGame.handActions[5] = 4;
            break;
        case 50:
            BlackjackGame.handActions[5] = 3;
            break;
        case 60:
            BlackjackGame.handActions[5] = 8;
            break;
        case 75:
            BlackjackGame.handActions[5] = 6;
            break;
        case 100:
            BlackjackGame.handActions[5] = 9;
            break;
        default:
            return;
        }
    }

    static public void startGame() {
        App.stopMusic();
        RippleScreen.startApp();
        inGame = true;
        ctlScreen = savedScreen;
        setScreen(currentMode = normalizeState(savedScreen));
    }

    private void handleTurn() {
        updateAvailability();
        if (exiting) {
            if (BlackjackGame.isSplit && ctlScreen == 5 && !splitHandActive) {
                splitHandActive = true;
                BlackjackGame.resolveBets();
            }
            if (selectedSlot == 6) {
                tabStates[6] = 1;
                lastTabStates[6] = 1;
                selectedSlot = ctlScreen == 1 ? lastSelectedItem : 1;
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
        if (gameKeyDown == 0) {
            return;
        }

        if ((gameKey == 8 && selectedSlot == 6) || gameKey == 13) {
            if (ctlScreen != 6 && !SpinScreen.actionQueued) {
                exiting = true;
            }
        }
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
        if (gameKey != 8 && gameKey != 13 && pictureShown) {
            if (SpinScreen.state == 2 || SpinScreen.state == 5) {
                SpinScreen.frameCounter = 0;
                gameKeyDown = 0;
                gameKey = 0;
                return;
            }
            int targetIdx = 0;
            switch (gameKey) {
            case 2: // left
                targetIdx = 3;
                break;
            case 5: // right
                targetIdx = 1;
                break;
            default:
                break;
            }

            if (targetIdx != 0) {
                int origTargetIdx = SpinScreen.selectedIndex;
                int limit = 5;
                while (--limit >= 0) {
                    origTargetIdx = (origTargetIdx + targetIdx) % 4;
                    if (SpinScreen.slotReady[origTargetIdx]) {
                        break;
                    }
                }
                if (SpinScreen.selectedIndex != origTargetIdx && SpinScreen.slotReady[origTargetIdx]) {
                    SpinScreen.selectedIndex = origTargetIdx;
                    SpinScreen.frameCounter = 1;
                    SpinScreen.state = 4;
                }
            }
        } else if (gameKey == 2) { // left
            if (ctlScreen == 6) {
                if (!pictureShown && selectedItem != 0) {
                    pulseCount = 10;
                    int x_2 = 0;
                    do {
                        x_2++;
                        if (x_2 >= itemCount + 1) {
                            break;
                        }
                        selectedItem--;
                        if (selectedItem == 0) {
                            selectedItem = itemCount;
                        }
                    } while (tabVisible[tabOrder[selectedItem]] != 1 && !SpinScreen.slotReady[tabOrder[selectedItem] - 1]);
                }
            } else {
                selectedSlot--;
                if (ctlScreen == 3 || ctlScreen == 5) {
                    // wrap around and skip disabled tabs
                    while (true) {
                        if (selectedSlot < 0) {
                            selectedSlot += 7;
                        }
                        if (tabStates[selectedSlot] != 0) {
                            break;
                        }
                        selectedSlot--;
                    }
                } else if (ctlScreen == 1) {
                    if (selectedSlot == 5 && !hasSlotAvailable) {
                        selectedSlot--;
                    }
                    if (selectedSlot == 4) {
                        selectedSlot--;
                    }
                }
            }
        } else if (gameKey == 5) { // right
            if (ctlScreen == 6) {
                if (!pictureShown && selectedItem != 0) {
                    pulseCount = 10;
                    int x_2 = 0;
                    do {
                        x_2++;
                        if (x_2 >= itemCount + 1) {
                            break;
                        }
                        selectedItem++;
                        if (selectedItem > itemCount) {
                            selectedItem = 1;
                        }
                    } while (tabVisible[tabOrder[selectedItem]] != 1 && !SpinScreen.slotReady[tabOrder[selectedItem] - 1]);
                }
            } else {
                selectedSlot++;
                if (ctlScreen == 3 || ctlScreen == 5) {
                    while (tabStates[selectedSlot] == 0) {
                        selectedSlot++;
                    }
                } else if (ctlScreen == 1) {
                    if (selectedSlot == 4) {
                        selectedSlot++;
                    }
                    if (selectedSlot == 5 && !hasSlotAvailable) {
                        selectedSlot++;
                    }
                }
            }
        } else if (gameKey == 6) {
            if (!pictureShown && ctlScreen == 6) {
                pulseCount = 10;
                if (selectedItem > 0) {
                    selectedItem = 0;
                }
            }
        } else if (gameKey == 1) {
            if (!pictureShown && ctlScreen == 6 && selectedItem == 0) {
                selectedItem = lastSelected;
            }
        }

        if (gameKey == 8) {
            if (ctlScreen == 1 && flipCounter == 0) {
                if (selectedSlot < 4) {
                    switch (selectedSlot + 7) {
                    case 7:
                        BlackjackGame.bets[5] = 10;
                        BlackjackGame.handActions[5] = 0;
                        break;
                    case 8:
                        BlackjackGame.bets[5] = 20;
                        BlackjackGame.handActions[5] = 1;
                        break;
                    case 9:
                        BlackjackGame.bets[5] = 30;
                        BlackjackGame.handActions[5] = 2;
                        break;
                    case 10:
                        BlackjackGame.bets[5] = 50;
                        BlackjackGame.handActions[5] = 3;
                        break;
                    default:
                        break;
                    }
                    lastSelectedItem = BlackjackGame.handActions[5];
                    App.playSound(5);
                } else if (selectedSlot == 5) {
                    App.playSound(5);
                }
            } else if (ctlScreen == 3 && flipCounter == 0) {
                switch (selectedSlot) {
                case 0:
                    if ((zigzagIndex > 0 && cardsPlaced || !cardsPlaced) && BlackjackGame.isSplit) {
                        for (int g_2 = -1; ++g_2 < BlackjackGame.handSizes[5];) {
                            cardDeltaX[5][g_2] = 0;
                            cardDeltaY[5][g_2] = 0;
                            progress = 100;
                        }
                        if (!cardsPlaced) {
                            progress = 100;
                        }
                        break;
                    }
                    if (BlackjackGame.isSplit && BlackjackGame.handSizes[6] <= 2 && !splitHandActive) {
                        tabStates[1] = 1;
                        selectedSlot = 1;
                        splitHandActive = true;
                        break;
                    }
                    setScreen(5);
                    break;
                case 1:
                    for (int g_2 = -1; ++g_2 < BlackjackGame.handSizes[5];) {
                        cardDeltaX[5][g_2] = 0;
                        cardDeltaY[5][g_2] = 0;
                        progress = 100;
                    }
                    if (cardsPlaced) {
                        if (tabStates[1] != 3 && ((splitHandActive && BlackjackGame.handTotals[6] < 21) || (!splitHandActive && BlackjackGame.handTotals[5] < 21)) && settled) {
                            BlackjackGame.hit(splitHandActive ? 6 : 5);
                        }
                        cardsPlaced = false;
                        break;
                    }
                    progress = 100;
                    break;
                case 2:
                    BlackjackGame.split();
                    break;
                case 3:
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
                if (selectedSlot != 1) {
                    App.playSound(5);
                }
            } else if (ctlScreen == 6) {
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
                    if (pictureShown) {
                        if (sparkStar != null) {
                            sparkStar = (int[][]) null;
                            sparkStar = new int[2][50];
                        }
                        App.stopMusic();
                        SpinScreen.state = 5;
                        SpinScreen.frameCounter = 20;
                    } else if (tabVisible[tabOrder[selectedItem]] == 1 && BlackjackGame.balances[5] >= slotPrizes[selectedItem - 1]) {
                        if (!pictureShown) {
                            App.playSound(8);

                            BlackjackGame.balances[tabOrder[selectedItem]] += slotPrizes[selectedItem - 1];
                            BlackjackGame.balances[5] -= slotPrizes[selectedItem - 1];
                            SpinScreen.slotReady[tabOrder[selectedItem] - 1] = true;
                            tabVisible[tabOrder[selectedItem]] = 0;
                            SpinScreen.selectedIndex = tabOrder[selectedItem] - 1;

                            drawSlots(offGraphics);

                            flush();
                            pictureShown = true;
                            try {
                                SpinScreen.loadResources();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            SpinScreen.beginSpin();
                        }
                    } else if (SpinScreen.slotReady[tabOrder[selectedItem] - 1]) {
                        App.playSound(5);

                        SpinScreen.selectedIndex = tabOrder[selectedItem] - 1;
                        drawSlots(offGraphics);

                        flush();
                        pictureShown = true;

                        try {
                            SpinScreen.loadResources();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        SpinScreen.beginSpin();
                    } else if (tabVisible[tabOrder[selectedItem]] == 1 && BlackjackGame.balances[5] < slotPrizes[selectedItem - 1]) {
                        pulseCount = 0;
                    }
                }
            }
        }
        if (selectedSlot >= 7) {
            selectedSlot = selectedSlot - 7;
        } else if (selectedSlot < 0) {
            selectedSlot = selectedSlot + 7;
        }
        SpinScreen.actionQueued = false;
        gameKeyDown = 0;
        gameKey = 0;
    }

    private static void setScreen(int newMode) {
        if (newMode != ctlScreen) {
            gameKeyDown = 0;
            gameKey = 0;
            keyCode = 0;
            switch (ctlScreen) {
            case 2:
                swayTick = 0;
                tabMorphs = (Object[][]) null;
                ResourceCache.collectGarbage();
                break;
            case 4:
                tabMorphs = (Object[][]) null;
                ResourceCache.collectGarbage();
                break;
            case 5: {
                BlackjackGame.clearRound();
                App.stopMusic();
                for (int s_2 = 0; ++s_2 < 6;) {
                    prevValues[s_2] = BlackjackGame.balances[s_2];
                    pendingDelta[s_2] = 0;
                }
                for (int s_4 = 0; ++s_4 < 5;) {
                    if (BlackjackGame.balances[s_4] < 10) {
                        if (tabVisible[s_4] == 0 && !SpinScreen.slotReady[s_4 - 1]) {
                            tabOrder[++itemCount] = s_4;
                        }
                        tabVisible[s_4] = 1;
                        if (SpinScreen.slotReady[s_4 - 1]) {
                            tabVisible[s_4] = 2;
                        }
                    }
                }
            }
            break;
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
                } catch (Exception ee) {
                }
                for (int tab = 0; ++tab < 6;) {
                    prevValues[tab] = BlackjackGame.balances[tab];
                    pendingDelta[tab] = 0;
                }
                selectedSlot = 5;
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
            BlackjackGame.placeBets();
            for (int dI = -1; ++dI < 5;) {
                for (int ctlFrameC = 2; --ctlFrameC >= 0;) {
                    if (tabVisible[dI] != 0) {
                        continue;
                    }
                    dealPositions[dI][ctlFrameC][0] = 57;
                    dealPositions[dI][ctlFrameC][1] = 20;
                }
            }
            int i2 = 0;
            if (++turn % 2 != 0) {
                for (int x_2 = -1; ++x_2 < dealOrder.length;) {
                    for (int ctlFrameA = -1; ++ctlFrameA < 2;) {
                        if (tabVisible[dealOrder[x_2]] == 0) {
                            dealProgress[dealOrder[x_2]][ctlFrameA] = -10 * ++i2;
                        }
                    }
                }
            } else {
                for (int ctlFrameA = -1; ++ctlFrameA < 2;) {
                    for (int j = -1; ++j < dealOrder.length;) {
                        if (tabVisible[dealOrder[j]] == 0) {
                            dealProgress[dealOrder[j]][ctlFrameA] = -10 * ++i2;
                        }
                    }
                }
            }
            flipSteps[0] = flipSteps[1] = flipSteps[2] = flipSteps[3] = 0;
            dealerFlipSteps[0] = dealerFlipSteps[1] = 0;
            soundFlag = false;
            initPositions();
            updateAvailability();
            buildTabMorphs();
            ResourceCache.collectGarbage();
            selectedSlot = 1;
            BlackjackGame.playRound();
        }
        break;
        case 4: {
            tabMorphFrame = 2;

            for (int ctlFrameA = 6; ++ctlFrameA < 11;) {
                tabStates[ctlFrameA] = 1;
            }
            tabStates[lastSelectedItem + 7] = 2;
            selectedSlot = lastSelectedItem;

            buildTabMorphs();
        }
        break;
        case 5:
            elapsed = 0;
            resultSoundPlayed = false;
            pausedTotal = System.currentTimeMillis();
            splitHandActive = false;
            BlackjackGame.resolveBets();
            break;
        case 6:
            flush();
            if (hasSpecial) {
                for (int x_2 = 0; ++x_2 < itemCount + 1;) {
                    selectedItem = x_2;
                    if (tabVisible[tabOrder[selectedItem]] == 1) {
                        break;
                    }
                }
            } else {
                selectedItem = lastSelected;
            }

            offImage = Image.createImage(176, 204);
            offGraphics = offImage.getGraphics();
            instance.swapBuffers(offGraphics);
            ResourceCache.collectGarbage();
            sparkStar = (int[][]) null;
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
            } catch (Exception ee) {
            }
            flush();
            break;
        default:
            break;
        }
        ctlScreen = newMode;
        currentMode = newMode;
    }

    private static int normalizeState(int ctlFrame) {
        saveState();
        for (int dI = -1; ++dI < 6;) {
            for (int ctlFrameC = 2; --ctlFrameC >= 0;) {
                dealProgress[dI][ctlFrameC] = 100;
            }
        }

        if (ctlFrame == 4) {
            ctlFrame = 1;
        }
        if (ctlFrame == 5) {
            ctlFrame = 4;
        }
        if (ctlFrame == 6) {
            ctlFrame = 1;
        }
        if (ctlFrame == 2 && !allFull) {
            ctlFrame = 3;
        }
        return ctlFrame;
    }

    public static void saveState() {
        if (!settled) {
            for (int x_2 = -1; ++x_2 < BlackjackGame.handSizes[5];) {
                drawnPositions[5][x_2][0] = cardPositions[5][x_2][0];
                drawnPositions[5][x_2][1] = cardPositions[5][x_2][1];
                drawnOffsetX[5][x_2] = 0;
                drawnOffsetY[5][x_2] = 0;
            }
            for (int y_2 = -1; ++y_2 < BlackjackGame.handSizes[6];) {
                drawnPositions[6][y_2][0] = cardPositions[6][y_2][0];
                drawnPositions[6][y_2][1] = cardPositions[6][y_2][1];
                drawnOffsetX[6][y_2] = 0;
                drawnOffsetY[6][y_2] = 0;
            }
            restPos[1] = slidePos[1];
            restPos[0] = slidePos[0];
            settled = true;
        }
        if (ctlScreen == 5 && elapsed > 500) {
            App.stopMusic();
            if (!BlackjackGame.isSplit) {
                setScreen(4);
            } else {
                pendingReset = true;
            }
        }
        for (int dI = -1; ++dI < 6;) {
            for (int ctlFrameC = 2; --ctlFrameC >= 0;) {
                dealProgress[dI][ctlFrameC] = dealProgress[dI][ctlFrameC] < 80 ? 80 : 100;
            }
        }
        for (int dI = -1; ++dI < BlackjackGame.handSizes[5];) {
            cardDeltaX[5][dI] = 0;
            cardDeltaY[5][dI] = 0;
            progress = 100;
        }
        for (int o = 0; ++o < 6;) {
            pendingDelta[o] = 0;
            prevValues[o] = BlackjackGame.balances[o];
        }
    }

    public final void keyPressed(int key) {
        if (keyBlockFrames > 0) {
            gameKeyDown = 0;
            keyCode = 0;
            gameKey = 0;
            return;
        }

        if (key == 35) { // '#'
            App.exit();
            return;
        }

        if (inGame) {
            gameKeyDown = 1;
            keyCode = key;
            gameKey = mapKey(keyCode);

            switch (keyCode) {
            case 42: // '*'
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
                gameKey = 11;
                break;
            case 57: // '9'
                gameKey = 12;
                break;
            default:
                break;
            }

            if (gameKey != 13) {
                if (BlackjackGame.handTotals[5] >= 21 && !BlackjackGame.isSplit && ctlScreen == 3) {
                    saveState();
                    setScreen(5);
                    return;
                }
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
        if (inGame) {
            gameKey = 0;
            keyCode = 0;
            gameKeyDown = 0;
            return;
        }
        if (key == 35) {
            return;
        }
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
        int task = taskId;

        synchronized (instance) {
            instance.notifyAll();
        }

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

            if (!animated && !repaintPending || (paintBusy = paintState == 1)) {
                continue;
            }
            paintState = 0;
            try {
                instance.repaint(0, 0, 176, 205);
            } catch (Exception e) {
                // MicroEmulator 2.0.4: EventDispatcher.put races its own thread over the pending paint
            }
        }
    }

    static private void signalRender() {
        if (!repaintPending) {
            synchronized (renderThread) {
                repaintPending = true;
                renderThread.notify();
            }
        }
        Thread.yield();
    }

    static public Thread startTask(int ctlFrame) {
        Thread thread = new Thread(instance);
        taskId = ctlFrame;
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

        synchronized (renderThread) {
            renderThread.notify();
        }
    }

    private static void drawCard(Graphics dr_Gics, int posX, int posY, boolean flagX, int cardIdx) {
        if (cardIdx > 47) {
            cardIdx -= 48;
        } else {
            cardIdx += 4;
        }
        byte cardCoords[] = layoutData;
        Image image;
        int drawX;
        int drawY;

        if (flagX) {
            dr_Gics.setClip(posX, posY, 23, 33);
            int suit = cardIdx & 3;
            dr_Gics.drawImage(ResourceCache.getImage(71), posX, posY - (suit >> 1) * 33, 0);
            int rank = cardIdx >> 2;
            int base;
            int row;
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
            dr_Gics.setClip(clipX = posX + dx, clipY = posY + dy, w, h);
            dr_Gics.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY, 0);

            shiftX = suit * 6 + 24;
            srcX = cardCoords[shiftX];
            srcY = cardCoords[++shiftX];
            w = cardCoords[++shiftX];
            h = cardCoords[++shiftX];
            dx = cardCoords[++shiftX];
            dy = cardCoords[++shiftX];
            dr_Gics.setClip(clipX = posX + 23 - dx - w, clipY = posY + dy, w, h);
            dr_Gics.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY, 0);
            dr_Gics.setClip(clipX = posX + dx, clipY = posY + 33 - dy - h, w, h);
            dr_Gics.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY - 30, 0);

            shiftX = rank * 6 + 66;
            srcX = cardCoords[shiftX];
            srcY = cardCoords[++shiftX] + ((suit & 2) == 0 ? 0 : 11);
            w = cardCoords[++shiftX];
            h = cardCoords[++shiftX];
            dx = cardCoords[++shiftX];
            dy = cardCoords[++shiftX];
            dr_Gics.setClip(clipX = posX + dx, clipY = posY + dy, w, h);
            dr_Gics.drawImage(ResourceCache.getImage(70), clipX - srcX, clipY - srcY, 0);
            dr_Gics.setClip(clipX = posX + 23 - dx - w, clipY = posY + 33 - dy - h, w, h);
            image = ResourceCache.getImage(70);
            drawX = clipX - srcX;
            drawY = clipY - srcY - 30;
        } else {
            image = ResourceCache.getImage(72);
            drawX = posX;
            drawY = posY;
        }
        dr_Gics.drawImage(image, drawX, drawY, 0);
        resetClip(dr_Gics);
    }

    private static int digitCount(int x_2) {
        int digits = 1;
        while ((x_2 /= 10) > 0) {
            digits++;
        }
        return digits;
    }

    /**
     * Draws a right-aligned number with the given digit images.
     *
     * @param dr_Gics - the object Graphics. @param value - the value. @param digits -
     *        number of digit places @param frameIdx - the right edge @param y_2 - the Y position @param imgType - the digit colour
     */
    private static void drawNumber(Graphics dr_Gics, int value, int digits, int frameIdx, int y_2, int imgType) {
        int n_2 = 0;
        int x_2 = frameIdx - 5;
        boolean negative = value < 0;
        value = negative ? -value : value;
        int n_3 = digits * 6 - 1;
        if (digits == 6) {
            dr_Gics.setColor(0);
            dr_Gics.fillRect(frameIdx - n_3, y_2 - 6, n_3, 6);
        }

        for (; value > 0 || n_2 == 0; n_2++) {
            int y_3 = value % 10;
            value /= 10;
            x_2 = frameIdx - (n_2 * 6) - 5 + 0;
            dr_Gics.setClip(frameIdx - n_3, y_2 - 6, n_3, 6);
            dr_Gics.clipRect(x_2, y_2 - 6, 5, 6);
            dr_Gics.drawImage(digitImages[imgType], x_2 - (y_3 * 5), y_2 - 6, 0);
        }
        if (negative) {
            digits--;
        }
        for (; n_2 < digits; n_2++) {
            x_2 = frameIdx - (n_2 * 6) - 5;
            dr_Gics.setClip(x_2, y_2 - 6, 5, 6);
            dr_Gics.drawImage(digitImages[imgType], x_2, y_2 - 6, 0);
        }

        if (negative) {
            dr_Gics.setColor(imgType == 0 ? 0x00ffffff : (imgType == 2 ? 0x00ff0000
                    : (imgType == 3 ? 0x0000ffff : 0)));
            x_2 -= 6;
            dr_Gics.setClip(x_2, y_2 - 6, 5, 6);
            dr_Gics.fillRect(x_2 + 1, y_2 - 3 - 1, 3, 2);
        }
        resetClip(dr_Gics);
    }

    private static void drawSmallDigits(Graphics dr_Gics, int n, int x_2, int y_2) {
        int digits = digitCount(n);
        int n_2 = 0;
        int width = digits * 7 - 1;

        for (; n > 0 || n_2 == 0; n_2++) {
            int digit = n % 10;
            n /= 10;
            int px = x_2 - 7 * n_2 - 6 + 0;
            dr_Gics.setClip(x_2 - width, y_2 - 7, width, 7);
            dr_Gics.clipRect(px, y_2 - 7, 6, 7);
            dr_Gics.drawImage(ResourceCache.getImage(78), px - digit * 6, y_2 - 7, 0);
        }

        for (; n_2 < digits; n_2++) {
            int px = x_2 - 7 * n_2 - 6;
            dr_Gics.setClip(px, y_2 - 7, 6, 7);
            dr_Gics.drawImage(ResourceCache.getImage(78), px, y_2 - 7, 0);
        }

        resetClip(dr_Gics);
    }

    private static void drawAmount(Graphics dr_Gics, int value, int x_2,
            int y_2, boolean flag) {
        int pulse = Math.abs((pulseCount % 8) - 4);
        int digits = digitCount(value);
        int n_2 = 0;
        Image image;

        // an unaffordable price pulses red for a few frames
        if (!flag && ++pulseCount < 9) {
            byte[] data = new byte[ResourceCache.getBytes(78).length];

            System.arraycopy(ResourceCache.getBytes(78), 0, data, 0, data.length);

            applyTint(data, 0x00ff0000, 256 - pulse * 64);
            image = Image.createImage(data, 0, data.length);
        } else {
            image = ResourceCache.getImage(78);
        }

        int width = digits * 7 - 1;

        for (; value > 0 || n_2 == 0; n_2++) {
            int digit = value % 10;
            value /= 10;
            int px = x_2 - 7 * n_2 - 6 + 0;
            dr_Gics.setClip(x_2 - width, y_2 - 7, width, 7);
            dr_Gics.clipRect(px, y_2 - 7, 6, 7);
            dr_Gics.drawImage(image, px - digit * 6, y_2 - 7, 0);
        }

        for (; n_2 < digits; n_2++) {
            int px = x_2 - 7 * n_2 - 6;
            dr_Gics.setClip(px, y_2 - 7, 6, 7);
            dr_Gics.drawImage(image, px, y_2 - 7, 0);
        }

        resetClip(dr_Gics);
    }

    private static void drawSparks(Graphics dr_Gics, int x, int y, int offset) {
        sparkTick++;
        for (int i = -1; ++i < 2;) {
            int[] sp = sparkStar[i];

            int temp = x + (i == 1 ? -1 : 1) * 16
                    * ResourceCache.getBytes(9)[(sparkTick % 128 * 6) & 0xff] / 127;

            int shift1 = y + (i == 1 ? -1 : 1) * 20
                    * ResourceCache.getBytes(9)[(sparkTick % 128 * 6 + 64) & 0xff] / 127;

            dr_Gics.drawRegion(ResourceCache.getImage(147), (sparkTick & 4) == 0 ? 33 : 22, 0, 11, 11,
                    0, temp, shift1, 0);

            // each particle is 5 ints: life, vx, vy, x, y
            boolean flagX = false;
            for (int j = sp.length - 1; j > 0;) {
                int life = sp[j];
                if (life == 0) {
                    if (flagX) {
                        j -= 5;
                        continue;
                    }

                    flagX = true;

                    sp[j--] = 10;
                    sp[j--] = BlackjackGame.nextRandom() % 18 - 9;
                    sp[j--] = BlackjackGame.nextRandom() % 18 - 9;
                    sp[j--] = temp;
                    sp[j--] = shift1;
                    continue;
                }
                life--;
                sp[j--] = life;
                int k_ = sp[j--];
                int e_ = sp[j--];
                int x_ = sp[j--] + k_ * (10 - life) / 10;
                int y_ = (sp[j] += (10 - life) / 5) + e_ * (10 - life) / 10;
                j--;
                dr_Gics.drawRegion(ResourceCache.getImage(147), 11 * (2 * life / 10), 0, 11,
                        11, 0, x_, y_, 0);
            }
        }
    }

    private static void resetClip(Graphics dr_Gics) {
        dr_Gics.setClip(0, 0, 176, 204);
    }

    // Blends the palette of a PNG towards a colour and rewrites the PLTE chunk CRC
    private static void applyTint(byte[] data, int color, int amount) {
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
            int chunkSize = (data[i - 5] & 0xFF) + ((data[i - 6] & 0xFF) << 8);
            int pos = i - 1;
            int offset = i - 4;
            int entry = 0;
            while (chunkSize-- > 0) {
                pos++;
                int ch = data[pos] & 0xff;
                int palet = chunk[entry++ % 3];
                if (ch < palet) {
                    data[pos] = (byte) (ch + ((palet - ch) * amount >> 8));
                    continue;
                }
                data[pos] = (byte) (palet + ((ch - palet) * (256 - amount) >> 8));
            }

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
        long crc = 4294967295L;
        for (int i = offset; i < offset + length; i++) {
            crc = crcTable[(int) (crc ^ data[i]) & 0xff] ^ (crc >> 8);
        }
        return crc ^ 0xffffffffL;
    }

    private static void applyScreen() throws Exception {
        while (ctlScreen != currentMode) {
            switch (ctlScreen) {
            case -3:
                SpinScreen.releaseImages();
                break;
            case -2:
                RippleScreen.startApp();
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

            releasePending = false;
            releaseQueued = false;
            keyPending = false;
            keyQueued = false;
            keyBlockFrames = 3;
        }
    }

    private static void runTask(int taskId) throws Exception {
        switch (taskId) {
        case 0:
            RippleScreen.startGame();
            break;
        default:
            break;
        }
    }

    private void renderFrame(Graphics g) throws Throwable {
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
                    RippleScreen.resetBuffers();
                }
                break;
            default:
                break;
            }
        } else {
            // inside the game
            if (ctlScreen < 1) {
                return;
            }

            try {
                if (g != offGraphics) {
                    swapBuffers(g);
                }

                switch (ctlScreen) {
                case 2:
                    drawProgress(g);
                    drawTabMorphs(g, (tabMorphFrame = (tabMorphFrame >= 2 ? 2 : tabMorphFrame + 1)));
                    break;
                case 4:
                    drawTabMorphs(g, --tabMorphFrame);
                    break;
                case 5:
                    drawTimer(g);
                    break;
                case 6:
                    drawSlots(g);
                    break;
                default:
                    break;
                }
            } catch (Exception easf) {
                easf.printStackTrace();
                App.exit();
            }
        }

        if (ctlScreen == currentMode && SpriteAnimator.frameCounter < 0 && !inGame || inGame && pictureShown) {
            RippleScreen.paintOverlay(g);
        }
    }

    private static void handleMenuKey(int keyCode, int action) throws Exception {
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
