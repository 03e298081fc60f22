/*
 * Checks PngEncoder by decoding its output with ImageIO. encode must round-trip an ARGB image
 * spread over several deflate blocks. applyTint must recolour an indexed PNG's palette in place
 * and leave that chunk's CRC valid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The PNG writer behind the menu's morph frames and the palette tint of the locked pictures. */
public class PngEncoderTest {
    private static BufferedImage read(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    public void encodeWritesArgbPixelsAcrossSeveralStoredBlocks() throws Exception {
        int width = 176;
        int[] pixels = new int[width * 204];
        for (int i = 0; i < pixels.length; i++) {
            // Every seventh pixel is fully transparent; the rest are opaque, with RGB from the
            // index times a constant, masked to 24 bits. 204 rows of 1 + 176 * 4 bytes make
            // 143,820 bytes, more than the 65,535 a stored deflate block holds, so the data spans
            // three blocks.
            pixels[i] = (i % 7 == 0 ? 0 : 0xFF000000) | i * 2654435 & 0xFFFFFF;
        }
        BufferedImage image = read(PngEncoder.encode(pixels, width, true));
        int[] back = image.getRGB(0, 0, width, 204, null, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            // For transparent pixels only alpha is compared, leaving their colour channels
            // unchecked.
            if (pixels[i] >>> 24 == 0) {
                assertEquals(0, back[i] >>> 24);
            } else {
                assertEquals(pixels[i], back[i]);
            }
        }
    }

    @Test
    public void applyTintMovesThePaletteAndRewritesItsChecksum() throws Exception {
        // two entries: (200, 20, 100) and (40, 220, 255)
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] {(byte) 200, 40},
                new byte[] {20, (byte) 220}, new byte[] {100, (byte) 255});
        BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
        // Pixel 1 uses palette entry 1, so the two pixels cover both entries.
        indexed.getRaster().setSample(1, 0, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(indexed, "png", out);
        byte[] png = out.toByteArray();

        // Tints toward black with a weight of 128, changing the bytes of png itself.
        PngEncoder.applyTint(png, 0x000000, 128);

        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
        // chunk type. The length is read from the low two of the four length bytes just before it.
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        int length = (png[plte - 2] & 0xFF) << 8 | png[plte - 1] & 0xFF;
        CRC32 crc = new CRC32();
        // The CRC covers the 4-byte type and the data, and is stored big-endian right after the
        // data.
        crc.update(png, plte, 4 + length);
        int stored = (png[plte + 4 + length] & 0xFF) << 24 | (png[plte + 5 + length] & 0xFF) << 16
                | (png[plte + 6 + length] & 0xFF) << 8 | png[plte + 7 + length] & 0xFF;
        assertEquals((int) crc.getValue(), stored);
        BufferedImage tinted = read(png);
        // Every channel is halved, rounding down: 200, 20, 100 become 100, 10, 50, and 255 becomes
        // 127.
        assertArrayEquals(new int[] {0xFF640A32, 0xFF146E7F}, tinted.getRGB(0, 0, 2, 1, null, 0, 2));
    }
}
