/*
 * End-to-end check of the More games exit. After confirming Yes, it waits until App.app is cleared
 * and the host's log shows a request to handle the URL. It then checks the openUrl flag, the
 * closed music player, the release of resource 148 (the music's bytes) and a single record in the
 * parameters store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class ExitTest {
    /**
     * The logger appender fills this from whatever thread logs, and the await condition searches
     * it; StringBuffer's methods are synchronized.
     */
    private static final StringBuffer requests = new StringBuffer();

    @Test
    public void moreGamesConfirmedSavesStopsMusicReleasesAndAsksTheHostToOpenTheUrl() throws Exception {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                requests.append(event.getMessage()).append('\n');
            }
        });
        Host.toMainMenu();
        // Resource 148 must be cached before the exit, so that finding it released afterwards
        // shows the exit released it.
        assertFalse(Host.call("ResourceCache", "getBytes", 148) == null);
        Host.choose(5);
        Host.awaitScreen(5);
        // Left moves the prompt's cursor from the default to Yes, frame 1.
        Host.key(Host.LEFT);
        assertEquals("Yes", 1, Host.get("SpriteAnimator", "currentFrame"));
        Host.key(Host.FIRE);
        Host.await("the exit and the host asked to open the URL", new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get("App", "app") == null
                        && requests.indexOf("handle the following URL: http://localhost/") >= 0;
            }
        });
        assertTrue(Host.flag("App", "openUrl"));
        assertEquals(Player.CLOSED, Host.music().getState());
        assertTrue("the music's bytes are released", Host.call("ResourceCache", "getBytes", 148) == null);
        RecordStore saved = RecordStore.openRecordStore("parameters", false);
        assertEquals(1, saved.getNumRecords());
    }
}
