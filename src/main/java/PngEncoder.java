/**
 * Builds PNG images in memory as byte arrays and holds a small global pseudo-random generator that
 * is seeded from the clock when the class loads. encode writes each pixel as an uncompressed row
 * inside stored zlib blocks, fills in the Adler-32 checksum and chunk CRCs, and copies fixed
 * header and trailer bytes from a template. applyTint edits the palette chunk of an existing PNG
 * byte array in place and then recomputes that chunk's CRC. Both methods share the lazily built
 * CRC lookup table and writeChunkCrc.
 */
public abstract class PngEncoder implements GameConstants {

    public static int seed;

    public static int nextRandom() {
        // The product can overflow int and go negative, so the remainder can be negative; Math.abs
        // then folds it back.
        seed = seed * 125 % 2796203;
        return Math.abs(seed) - 1;
    }

    public static int nextRandom(int max) {
        return nextRandom() % max;
    }

    static {
        // Reseed from the clock until the first value is non-negative
        do {
            seed = (int)System.currentTimeMillis();
        } while(nextRandom() < 0);
    }

    private static final byte[] template = {
        (byte)137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13,
        73, 72, 68, 82,
        0, 0, 0, 0,
        73, 69, 78, 68, -82, 66, 96, -126
    };

    public static int[] crcTable;

    static {
        crcTable = new int[256];
        int poly, c, c1;
        poly = -306674912;
        // Builds the reflected, table-driven CRC: each entry is its byte index shifted right eight
        // times, XORing in poly whenever the low bit was set.
        for(c = 256; --c >= 0;) {
            c1 = c;
            for (int j = 8; --j >= 0;) {
                c1 = (((c1 & 1) != 0) ? poly : 0) ^ c1 >>> 1;
            }
            crcTable[c] = c1;
        }
    }

    /**
     * tintWeight is out of 256; 0 leaves colours unchanged and 256 replaces them with rgb. It does
     * nothing when pltePattern is not found.
     */
    public static void applyTint(byte[] png, int rgb, int tintWeight) {
        byte[] pltePattern = {80, 76, 84, 69};
        int patternIndex = 0;
        int[] colorsRGB = new int[3];
        int start, length;

        // Splits rgb so that index 0 holds red, index 1 green and index 2 blue.
        for (int i = 3; --i >= 0;) {
            int shift = 8 * (2 - i);
            colorsRGB[i] = (rgb >> shift) & 0xFF;
        }

        for (start = 0; start < png.length;) {
            byte b = png[start++];

            if (b == pltePattern[patternIndex]) ++patternIndex;
            else patternIndex = 0;
            if (patternIndex >= pltePattern.length) break;
        }

        // The scan ran off the end without a match.
        if (start >= png.length) return;

        // Reads only the low two bytes of the four-byte length that sits just before the matched
        // pattern.
        length = ((png[start - 6] & 0xff) << 8) + (png[start - 5] & 0xff);
        int position = start - 1;
        for (int rgbIndex = 0; --length >= 0;) {
            ++position;
            int value = png[position] & 0xFF;
            int target = colorsRGB[(rgbIndex++) % colorsRGB.length];

            // Moves each byte toward its target by tintWeight/256 of the gap. For example, value
            // 100, target 200 and weight 128 give 150, while value 200, target 100 and weight 64
            // give 100 + (100*192>>8) = 175.
            if (value < target) value += (target - value) * tintWeight >> 8;
            else value = target + ((value - target) * (256 - tintWeight) >> 8);
            png[position] = (byte) value;
        }

        // The CRC covers the four pattern bytes and the data, and is written straight after the
        // data.
        writeChunkCrc(png, start - 4, position + 1);
    }

    /**
     * pixels are row-major ARGB ints. Any extra pixels beyond a full last row are ignored.
     */
    public static byte[] encode(int[] pixels, int width, boolean alpha) {
        int height = pixels.length / width;
        int pixelIndex = 0;
        int index;

        // Compute image length
        int bytesPerPixel = alpha ? 4 : 3;
        // A stored block holds at most 65535 bytes, so only whole rows are packed into each block.
        // For example, width 100 with alpha gives 401-byte rows, 163 rows per block, and a height
        // of 400 needs 3 blocks.
        int rowsInFilter = 65535 / (width * bytesPerPixel + 1);
        int numberOfFilters = (height - 1) / rowsInFilter + 1;
        // Each block adds a 5-byte header. The extra 6 bytes are the two zlib header bytes plus
        // the four Adler-32 bytes.
        int filterContainerLength = height * (width * bytesPerPixel + 1) + 5 * numberOfFilters;
        int len = filterContainerLength + 6;
        // The 57 bytes are the 29 header bytes, their CRC, the IDAT length and type, the IDAT CRC
        // and the 12 trailing template bytes.
        byte[] png = new byte[len + 57];

        // Setup constant portions of PNG
        System.arraycopy(template, 0, png, 0, 16);
        png[16] = (byte)(width >> 24);
        png[17] = (byte)(width >> 16);
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[20] = (byte)(height >> 24);
        png[21] = (byte)(height >> 16);
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = 8; // Bit depth
        png[25] = (byte)(alpha ? 6 : 2);
        png[26] = 0;
        png[27] = 0;
        png[28] = 0;
        // Returns 33, the index just past that CRC.
        index = writeChunkCrc(png, 12, 29) - 1;

        // Image data chunk
        png[++index] = (byte)(len >> 24);
        png[++index] = (byte)(len >> 16);
        png[++index] = (byte)(len >> 8);
        png[++index] = (byte)len;
        int chunkStart = ++index;
        png[index] = 73;
        png[++index] = 68;
        png[++index] = 65;
        png[++index] = 84;

        // zlib header
        png[++index] = 120;
        png[++index] = 1;

        // Add image data, block-by-block
        int sum1 = 1;
        int sum2 = 0;
        int numberOfFinalFilters = numberOfFilters;
        int rows, blockLength;
        while(--numberOfFinalFilters >= 0) { // for each final filter
            png[++index] = (byte)(numberOfFinalFilters == 0 ? 1 : 0); // Is this the last block?
            rows = height > rowsInFilter? rowsInFilter : height;
            blockLength = rows * (width * bytesPerPixel + 1);
            height -= rows;

            // Block length
            png[++index] = (byte)blockLength;
            png[++index] = (byte)(blockLength >> 8);
            // Stored blocks carry the length and then its ones' complement, both little-endian.
            png[++index] = (byte)~blockLength;
            png[++index] = (byte)(~blockLength >> 8);

            // Copy pixel rows
            while(--rows >= 0) {
                png[++index] = 0; // Filter byte = none
                for (int x = width; --x >= 0;) {
                    int rgb = pixels[pixelIndex++];
                    png[++index] = (byte)(rgb >> 16);
                    png[++index] = (byte)(rgb >> 8);
                    png[++index] = (byte)rgb;
                    if(alpha) png[++index] = (byte)(rgb >> 24);
                }
            }

            // ADLER32
            while(blockLength > 0) {
                --blockLength;
                // Re-reads the block just copied, from its first byte through index. Reducing
                // modulo 65521 at every step keeps both sums small.
                sum1 = (sum1 + (png[index - blockLength] & 255)) % 65521;
                sum2 = (sum2 + sum1) % 65521;
            }
        }

        // 32-bit checksum
        png[++index] = (byte)(sum2 >> 8);
        png[++index] = (byte)sum2;
        png[++index] = (byte)(sum1 >> 8);
        png[++index] = (byte)sum1;

        // Write CRC
        writeChunkCrc(png, chunkStart, ++index);
        index += 4;

        // Write end chunk
        System.arraycopy(template, 16, png, index, 12);
        return png;
    }

    // Compute the CRC for a PNG chunk
    private static int crc(byte[] data, int offset, int len) {
        int c = -1;
        while(--len >= 0) c = crcTable[(c ^ data[offset++]) & 0XFF] ^ c >>> 8;
        return ~c;
    }

    /**
     * Returns the index just past the four big-endian CRC bytes written at end.
     */
    private static int writeChunkCrc(byte[] png, int begin, int end) {
        int crc = crc(png, begin, end - begin);
        png[end++] = (byte)(crc >> 24);
        png[end++] = (byte)(crc >> 16);
        png[end++] = (byte)(crc >> 8);
        png[end++] = (byte)crc;
        return end;
    }

}
