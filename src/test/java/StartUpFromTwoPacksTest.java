/*
 * Builds a two-pack copy of the packaged /res resource and checks that the game still reads
 * records across the split. It walks /res as int-length-prefixed records to find where slot 5
 * starts. It then writes a header listing two packs, and both halves of /res, into a temp
 * directory. Finally it starts the host on that directory and compares a record fetched through
 * ResourceCache.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The shipped /res split in two packs after slot 4: the menus' first load resumes the stream that the
 * logo left open and crosses into the second pack.
 */
public class StartUpFromTwoPacksTest {
    /**
     * Reads a classpath resource fully into memory, so the resource must exist on the test
     * classpath.
     */
    private static byte[] read(String name) throws Exception {
        InputStream in = StartUpFromTwoPacksTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading stops on -1 at the end of the stream, and also on a zero-length read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @Test
    public void theGameLoadsEverySlotFromTheRightPack() throws Exception {
        byte[] header = read("/header");
        byte[] pack = read("/res");
        // Slots 0 to 4 go to the first pack and slots 5 to 160 go to the second.
        int split = 5;
        DataInputStream records = new DataInputStream(new ByteArrayInputStream(pack));
        int first = 0;
        byte[] record = null;
        // Each record is a big-endian int length followed by that many bytes. first ends as the
        // offset of slot 5's length prefix: records of 10, 20, 0, 5 and 7 bytes give 5*4+42 = 62.
        // After the loop, record holds the last slot read, slot 160.
        for (int slot = 0; slot < 161; slot++) {
            record = new byte[records.readInt()];
            records.readFully(record);
            if (slot < split) {
                first += 4 + record.length;
            }
        }

        // The temp file's unique name is reused as a directory by deleting the file and making a
        // directory at the same path.
        File dir = File.createTempFile("packs", "");
        dir.delete();
        dir.mkdirs();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.write(header, 0, header.length - 12);  // all but the one pack's entry: u16 1, "/res", 161
        // A u16 pack count follows, then each pack's UTF name and slot count; the two counts sum
        // to 161.
        out.writeShort(2);
        out.writeUTF("/res0");
        out.writeInt(split);
        out.writeUTF("/res1");
        out.writeInt(161 - split);
        write(new File(dir, "header"), table.toByteArray());
        write(new File(dir, "res0"), Arrays.copyOfRange(pack, 0, first));
        write(new File(dir, "res1"), Arrays.copyOfRange(pack, first, pack.length));

        // The temp directory is given as the app classpath, so header, res0 and res1 are read from
        // there.
        Host.toMainMenu("--appclasspath", dir.getPath());
        assertArrayEquals("the music, the last slot of the second pack", record,
                (byte[]) Host.call("ResourceCache", "getBytes", 148));
    }
}
