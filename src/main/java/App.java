/*
 * Runs the MIDlet lifecycle and keeps the app's settings and any blackjack game in progress in
 * static fields. On first start it reads settings and, if a game was under way, the full table
 * state from record 1 of the "parameters" record store, then shows a new GameCanvas. On destroy or
 * exit it settles a half-finished split round, writes the same fields back in the same order,
 * stops audio and runs the canvas cleanup. At most one MIDI player is held at a time; playSound,
 * stopMusic and toggleSound share it with the looping flag and the two enable flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet entry point.
 * Handles application lifecycle, parameter persistence, audio playback, and flow control.
 */
public class App extends MIDlet {

    /** Singleton instance of the App */
    public static App app;

    /** URL for platform redirection */
    private static String platformUrl;

    /** Flag indicates if platform URL is valid */
    public static boolean urlValid;

    /** Flag indicates if URL should be opened on exit */
    public static boolean openUrl;

    public static int loadProgress;

    public static boolean gameLoaded;

    /** Display instance for MIDlet */
    public static Display display;

    /** Volume level (0-10) */
    public static int volume = 5;

    /** Enables the looping track (track 0) */
    public static boolean soundEnabled = true;

    /** Enables the non-looping tracks */
    public static boolean musicEnabled = true;

    /** Indicates if the looping track is currently playing */
    private static boolean looping;

    /** Active audio player */
    private static Player player;

    /** Array of audio players */
    private static Player[] players;

    /** Lets the 0 key toggle sound outside a game */
    public static final boolean VISUAL_FLAG = true;

    /** Flag to prevent multiple destroyApp calls */
    public static boolean destroying;

    /**
     * MIDlet start lifecycle method. Loads parameters and sets initial screen.
     */
    public void startApp() throws MIDletStateChangeException {
        // The null check makes a resume after pauseApp a no-op, so the saved state is not read
        // again and no second canvas is built. currentMode is set before the GameCanvas
        // constructor runs.
        if (app == null) {
            GameCanvas.currentMode = -1;
            loadParameters();
            app = this;
            display = Display.getDisplay(this);
            display.setCurrent(new GameCanvas(true));
        }
    }

    /**
     * Exits the MIDlet and performs cleanup, with optional platform redirection.
     */
    public static void exit() {
        // Once the platform has called destroyApp, destroying is already true and this does
        // nothing. Setting app to null at the end also makes a second call do nothing.
        if (app != null && !destroying) {
            GameCanvas.exiting = true;
            try {
                // destroyApp saves state and stops audio before the optional platformRequest, and
                // notifyDestroyed runs in finally so the MIDlet still ends if either call throws.
                app.destroyApp(true);
                if (openUrl) {
                    app.platformRequest(platformUrl);
                }
            } catch (Exception e) {
                // Ignore exceptions during exit
            } finally {
                app.notifyDestroyed();
            }
            app = null;
        }
    }

    /**
     * MIDlet pause lifecycle method. Stops any playing music.
     */
    public void pauseApp() {
        // Only audio is released on pause; game state stays in the static fields until destroyApp
        // saves it.
        stopMusic();
    }

    /**
     * Synchronizes the application state before saving parameters.
     */
    private static void syncState() {
        // A split round left on screen 5 is settled before saving: if the second split hand has
        // not been marked active, it is marked and bets are resolved, then the round is cleared.
        if (BlackjackGame.isSplit && GameCanvas.ctlScreen == 5) {
            if (!GameCanvas.splitHandActive) {
                GameCanvas.splitHandActive = true;
                BlackjackGame.resolveBets();
            }
            BlackjackGame.clearRound();
        }
        if (GameCanvas.inGame) {
            GameCanvas.savedScreen = GameCanvas.ctlScreen;
        }
        // On screen -3 with no pending SpinScreen action, the previous screen is stored instead,
        // so a restart returns to the screen that was showing before it.
        if (GameCanvas.ctlScreen == -3 && SpinScreen.pendingAction == -1) {
            GameCanvas.savedScreen = GameCanvas.prevScreen;
        }
    }

    /**
     * MIDlet destroy lifecycle method. Saves parameters, stops music and runs the canvas cleanup once.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // destroying is set before any work, so a second call, whether from exit or the platform,
        // skips the save and cleanup.
        if (app != null && !destroying) {
            destroying = true;
            try {
                // syncState must run before saveParameters so that savedScreen and the split round
                // state are final when written.
                syncState();
                saveParameters();
                stopMusic();
                GameCanvas.releaseAll();
            } catch (Exception e) {
                // Ignore exceptions during destroy
            }
        }
    }

    /**
     * Loads platform URL from a protected resource file.
     */
    public static void loadUrl() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(app.getClass().getResourceAsStream("/pku"));
            int seed1 = dis.readInt();
            // The key is the negated square of the first int, and it is squared and negated again
            // before the second parameter is unmasked. p1 and p2 are the two stored ints XORed
            // with these keys.
            int key = seed1 * -seed1;
            int p1 = key ^ dis.readInt();
            key *= -key;
            int p2 = key ^ dis.readInt();
            int len = dis.readUnsignedShort();
            // Only the low 10 bits of the stored length size the buffer, so it holds at most 1023
            // bytes.
            byte[] data = new byte[len & 0x3FF];
            dis.readFully(data);
            int pos = len;
            byte b = 0;
            int seed2 = key;
            // Walks the buffer from its end to index 0. Each step sets seed2 to seed2 * p1 % p2,
            // XORs its low byte into the current byte, and adds the result to an 8-bit running sum
            // b.
            while (--pos >= 0) {
                data[pos] ^= seed2 = seed2 * p1 % p2;
                b += data[pos];
            }
            // The byte after the data must equal the wrapped sum. On a mismatch, a read error or a
            // missing resource, urlValid is false and platformUrl keeps its old value.
            urlValid = (dis.readByte() == b);
            if (urlValid) {
                platformUrl = new String(data, "UTF-8");
            }
        } catch (Exception e) {
            urlValid = false;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Loads saved application parameters from RecordStore.
     */
    public static void loadParameters() {
        RecordStore rs = null;
        try {
            // The fields must be read in exactly the order saveParameters writes them. On first
            // run there is no record 1, so getRecord throws, the catch block prints it, and every
            // field keeps its initial value.
            rs = RecordStore.openRecordStore("parameters", true);
            DataInputStream dis;
            dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            RippleScreen.selection = dis.readInt();
            musicEnabled = dis.readBoolean();
            soundEnabled = dis.readBoolean();
            volume = dis.readInt();
            BlackjackGame.gameStarted = dis.readBoolean();

            // The table block exists only when gameStarted was saved as true, which matches the
            // check in saveParameters.
            if (BlackjackGame.gameStarted) {
                GameCanvas.savedScreen = dis.readInt();
                GameCanvas.lastChip = dis.readInt();
                GameCanvas.selectedTab = dis.readInt();
                SpinScreen.selectedIndex = dis.readInt();
                BlackjackGame.splitAces = dis.readBoolean();
                BlackjackGame.isSplit = dis.readBoolean();
                GameCanvas.splitHandActive = dis.readBoolean();
                BlackjackGame.isSurrendered = dis.readBoolean();
                BlackjackGame.doubled = dis.readBoolean();
                GameCanvas.shopAvailable = dis.readBoolean();
                GameCanvas.hasOffer = dis.readBoolean();
                GameCanvas.canSplit = dis.readBoolean();
                GameCanvas.canSurrender = dis.readBoolean();
                GameCanvas.canDouble = dis.readBoolean();
                GameCanvas.allFull = dis.readBoolean();
                GameCanvas.itemCount = dis.readInt();
                BlackjackGame.roundCount = dis.readInt();
                BlackjackGame.deckIndex = dis.readInt();

                // All 156 deck entries are read, not just the ones up to deckIndex.
                for (int i = -1; ++i < 156; ) {
                    BlackjackGame.deck[i] = dis.readInt();
                }

                for (int i = -1; ++i < 7; ) {
                    BlackjackGame.handTotals[i] = dis.readInt();
                    BlackjackGame.handSizes[i] = dis.readInt();
                    BlackjackGame.playStyles[i] = dis.readInt();
                    // Each hand's card count is read before its cards, so the inner loop reads
                    // exactly handSizes[i] ints. For example, a stored size of 3 reads three card
                    // values for that hand.
                    for (int j = -1; ++j < BlackjackGame.handSizes[i]; ) {
                        BlackjackGame.handCards[i][j] = dis.readInt();
                    }
                }

                // The loop starts at index 1 and covers indices 1 to 6. Slot 0 of balances and
                // bets is neither read nor written.
                for (int i = 0; ++i < 7; ) {
                    BlackjackGame.balances[i] = dis.readInt();
                    BlackjackGame.bets[i] = dis.readInt();
                }

                for (int i = -1; ++i < 5; ) {
                    SpinScreen.slotReady[i] = dis.readBoolean();
                    GameCanvas.seatStatus[i] = dis.readInt();
                    GameCanvas.shopOrder[i] = dis.readInt();
                }

                for (int i = -1; ++i < BlackjackGame.handSizes[6]; ) {
                    // Only hands 6 and then 5 have saved positions, and each pair is copied into
                    // both cardPositions and drawnPositions, so the cards are drawn in place with
                    // no motion.
                    GameCanvas.drawnPositions[6][i][0] = GameCanvas.cardPositions[6][i][0] = dis.readInt();
                    GameCanvas.drawnPositions[6][i][1] = GameCanvas.cardPositions[6][i][1] = dis.readInt();
                }

                for (int i = -1; ++i < BlackjackGame.handSizes[5]; ) {
                    GameCanvas.drawnPositions[5][i][0] = GameCanvas.cardPositions[5][i][0] = dis.readInt();
                    GameCanvas.drawnPositions[5][i][1] = GameCanvas.cardPositions[5][i][1] = dis.readInt();
                }
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Saves current parameters to RecordStore.
     */
    public static void saveParameters() {
        try {
            // Reusing record 1 keeps the single-record layout that loadParameters reads with
            // getRecord(1).
            RecordStore rs = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeInt(RippleScreen.selection);
            dos.writeBoolean(musicEnabled);
            dos.writeBoolean(soundEnabled);
            dos.writeInt(volume);
            dos.writeBoolean(BlackjackGame.gameStarted);

            if (BlackjackGame.gameStarted) {
                dos.writeInt(GameCanvas.savedScreen);
                dos.writeInt(GameCanvas.lastChip);
                dos.writeInt(GameCanvas.selectedTab);
                dos.writeInt(SpinScreen.selectedIndex);
                dos.writeBoolean(BlackjackGame.splitAces);
                dos.writeBoolean(BlackjackGame.isSplit);
                dos.writeBoolean(GameCanvas.splitHandActive);
                dos.writeBoolean(BlackjackGame.isSurrendered);
                dos.writeBoolean(BlackjackGame.doubled);
                dos.writeBoolean(GameCanvas.shopAvailable);
                dos.writeBoolean(GameCanvas.hasOffer);
                dos.writeBoolean(GameCanvas.canSplit);
                dos.writeBoolean(GameCanvas.canSurrender);
                dos.writeBoolean(GameCanvas.canDouble);
                dos.writeBoolean(GameCanvas.allFull);
                dos.writeInt(GameCanvas.itemCount);
                dos.writeInt(BlackjackGame.roundCount);
                dos.writeInt(BlackjackGame.deckIndex);

                for (int i = -1; ++i < 156; ) {
                    dos.writeInt(BlackjackGame.deck[i]);
                }

                for (int i = -1; ++i < 7; ) {
                    dos.writeInt(BlackjackGame.handTotals[i]);
                    dos.writeInt(BlackjackGame.handSizes[i]);
                    dos.writeInt(BlackjackGame.playStyles[i]);
                    for (int j = -1; ++j < BlackjackGame.handSizes[i]; ) {
                        dos.writeInt(BlackjackGame.handCards[i][j]);
                    }
                }

                for (int i = 0; ++i < 7; ) {
                    dos.writeInt(BlackjackGame.balances[i]);
                    dos.writeInt(BlackjackGame.bets[i]);
                }

                for (int i = -1; ++i < 5; ) {
                    dos.writeBoolean(SpinScreen.slotReady[i]);
                    dos.writeInt(GameCanvas.seatStatus[i]);
                    dos.writeInt(GameCanvas.shopOrder[i]);
                }

                for (int i = -1; ++i < BlackjackGame.handSizes[6]; ) {
                    dos.writeInt(GameCanvas.cardPositions[6][i][0]);
                    dos.writeInt(GameCanvas.cardPositions[6][i][1]);
                }

                for (int i = -1; ++i < BlackjackGame.handSizes[5]; ) {
                    dos.writeInt(GameCanvas.cardPositions[5][i][0]);
                    dos.writeInt(GameCanvas.cardPositions[5][i][1]);
                }
            }

            byte[] data = os.toByteArray();
            // In a new store the first added record gets ID 1, so later saves overwrite it with
            // setRecord(1, ...).
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            os.close();
            dos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes audio players.
     */
    public static void initAudio() throws Exception {
        // Only one player slot exists, which matches playSound's rule that only track 0 is ever
        // played.
        players = new Player[1];
        // Resource 148 is the one playSound reads as 148 + index for track 0.
        ResourceCache.setSlotFlagRange(148, 1);
        ResourceCache.reset();
    }

    /**
     * Plays a music track; track 0 loops.
     * @param index Index of the track to play
     */
    public static void playSound(int index) {
        try {
            boolean isMusic = (index == 0);
            // Returns when track 0 is asked for while it is already looping, so it is not
            // restarted. Any index of 1 or more also returns, so only index 0 reaches the player.
            if (isMusic && looping || index >= 1) {
                return;
            }
            // Any current player is closed before a new one is made, so player always refers to at
            // most one open instance.
            stopMusic();
            looping = isMusic;
            // looping is set even when track 0 is disabled, so later calls for track 0 return
            // early until stopMusic clears it.
            if (isMusic && soundEnabled || !isMusic && musicEnabled) {
                player = players[index] = Manager.createPlayer(
                        new ByteArrayInputStream(ResourceCache.getBytes(148 + index)), "audio/midi");
                player.realize();
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 99 / 10);
                if (isMusic) {
                    player.setLoopCount(-1);
                }
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the half-built player is released and looping is cleared, so a later
            // call can try again.
            stopMusic();
        }
    }

    /**
     * Stops any currently playing music or sound.
     */
    public static void stopMusic() {
        // Clearing looping lets the next playSound(0) start the track again.
        looping = false;
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    /**
     * Toggles sound and music on/off.
     */
    public static void toggleSound() {
        stopMusic();
        // If either flag is on, both become false; only when both are off do both become true. For
        // example, music on and sound off gives both off.
        musicEnabled = soundEnabled = !(musicEnabled | soundEnabled);
    }
}
