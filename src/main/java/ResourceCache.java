/*
 * Loads game data stored as length-prefixed records in resource files, and caches each record as
 * raw bytes and as a decoded value: an Image, an int array, or the bytes themselves. A header
 * resource, read partly at class load and partly in init(), describes entries that each own one or
 * more consecutive slots. Which slot an entry id resolves to depends on the per-dimension values
 * set with setValue, combined into a mixed-radix offset with an optional lookup table. Callers set
 * keep bits or release bits on slots, then loadUpTo drops released contents and reads requested
 * slots in order from the files. Ids past the table come from allocate(), which has to run before
 * init() because init sizes the arrays from allocatedCount.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceCache implements GameConstants {
    private static final int entryCount;
    private static final int slotCount;
    private static int allocatedCount;
    private static boolean initialized;

    /**
     * Bit 1 asks to keep raw bytes and bit 2 to keep the decoded value; bits 4 and 8 (set by
     * orSlotFlag) mark those for release.
     */
    private static byte[] flags;         // per-slot request bits
    private static String[] resourceNames;
    private static int[] resourceSizes;  // number of entries in each resource file
    /**
     * Indexed by entry: type 1 decodes to Image, 2 to 4 to int[], anything else leaves the raw
     * bytes as the value.
     */
    private static byte[] slotTypes;
    private static byte[][] slotData;
    private static Object[] slotValues;
    /**
     * The first entryCount cells map an entry id to its current slot; every later cell maps id to
     * id minus entryCount.
     */
    private static int[] slotIndex;
    /**
     * Slot just after the last record read from the open stream; loadUpTo only visits slots from
     * here on until closeStream resets it to zero.
     */
    private static int nextStreamSlot;   // sequential load index
    /**
     * Holds the header stream from class load until init() finishes, then the currently open
     * resource file.
     */
    private static DataInputStream stream;
    private static byte[] dimensions;
    private static byte[] currentValues;
    private static byte[][] lookupTables;
    private static byte[][] entryDimensions;
    /**
     * Slot numbers here include the entryCount offset; entry i owns slotBase[i] up to slotBase[i +
     * 1] - 1.
     */
    private static int[] slotBase;
    /**
     * Owning entry of each slot, used by decodeSlot to find the slot type.
     */
    private static int[] slotGroup;
    private static byte[] tempValues;    // temp value array for computing overridden indices

    static {
        int entries;
        int slots;
        try {
            // On any failure both counts become zero, so init() builds empty tables and then fails
            // on the next header read.
            stream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            entries = stream.readInt();    // entry count
            slots = stream.readInt();      // slot count
            int dimCount = stream.readUnsignedByte();
            dimensions = new byte[dimCount];
            currentValues = new byte[dimCount];
            tempValues = new byte[dimCount];
            for (int i = 0; i < dimCount; i++) {
                dimensions[i] = (byte)stream.readUnsignedByte();
            }
        } catch (Exception e) {
            slots = 0;
            entries = 0;
        }
        entryCount = entries;
        slotCount = slots;
    }

    public static void init() {
        // init() continues reading the same header stream from where the static block stopped, so
        // it can run only once.
        if (initialized) throw new RuntimeException("RM already initialized");
        if (GameConstants.valueD > 0) {
            initialized = true;
        }
        try {
            slotTypes = new byte[entryCount];
            slotBase = new int[entryCount + 1];
            slotGroup = new int[slotCount];
            flags = new byte[slotCount + allocatedCount];
            slotData = new byte[slotCount][];
            slotValues = new Object[slotCount + allocatedCount];
            slotIndex = new int[entryCount + slotCount + allocatedCount];
            lookupTables = new byte[entryCount][];
            entryDimensions = new byte[entryCount][];

            // slotIdx counts slots starting at entryCount so slotBase holds offset numbers;
            // slotGroup subtracts it back.
            int slotIdx = entryCount;
            int entryIdx = 0;
            int slotEnd = entryCount;
            while (true) {
                slotBase[entryIdx] = slotEnd;
                if (entryIdx >= entryCount) {
                    break;
                }
                int combinations = 1;
                int slotsForEntry = 0;  // max index for this entry
                int entryFlags = stream.readUnsignedByte();
                // Entry flag bit 1: an explicit type byte follows.
                if ((entryFlags & 1) != 0) {
                    slotTypes[entryIdx] = (byte)stream.readUnsignedByte();
                }
                // Bit 2: a list of dimension indices follows; combinations is the product of their
                // sizes, e.g. sizes 2 and 3 give 6.
                if ((entryFlags & 2) != 0) {
                    int dimCnt = stream.readUnsignedByte();
                    entryDimensions[entryIdx] = new byte[dimCnt];
                    stream.readFully(entryDimensions[entryIdx]);
                    for (int i = 0; i < entryDimensions[entryIdx].length; i++) {
                        combinations *= dimensions[entryDimensions[entryIdx][i]];
                    }
                    // Bit 4 gives one slot per combination; otherwise a table of combinations
                    // bytes maps each combination to a slot offset, and the largest offset sets
                    // the slot count, so combinations can share slots.
                    if ((entryFlags & 4) != 0) {
                        slotsForEntry = combinations - 1;
                    } else if (combinations > 1) {
                        byte[] table = new byte[combinations];
                        lookupTables[entryIdx] = table;
                        stream.readFully(table);
                        for (int i = lookupTables[entryIdx].length; --i >= 0; ) {
                            if (lookupTables[entryIdx][i] > slotsForEntry) slotsForEntry = lookupTables[entryIdx][i];
                        }
                    }
                }
                // Runs slotsForEntry + 1 times, so an entry without dimensions still gets one
                // slot.
                for (int j = slotsForEntry; j >= 0; j--) {
                    slotGroup[slotIdx - entryCount] = entryIdx;
                    slotIdx++;
                }
                entryIdx++;
                slotEnd = slotIdx;
            }
            for (int i = slotCount + allocatedCount; --i >= 0; ) {
                slotIndex[i + entryCount] = i;
            }
            // Each resource file holds resourceSizes[i] consecutive slots, files in slot order.
            resourceNames = new String[stream.readUnsignedShort()];
            resourceSizes = new int[resourceNames.length];
            for (int i = -1; ++i < resourceNames.length; ) {
                resourceNames[i] = stream.readUTF();
                resourceSizes[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            throw new RuntimeException("RM header unreadable");
        }
        rebuildIndex();
        initialized = true;
        stream = null;
    }

    public static void setValue(int dimension, int value) {
        // Rebuilding after every change keeps entry ids pointing at the slot for the new
        // combination.
        currentValues[dimension] = (byte)value;
        rebuildIndex();
    }

    public static void rebuildIndex() {
        for (int i = entryCount; --i >= 0; ) {
            slotIndex[i] = getValue(i) - entryCount;
        }
    }

    public static void setSlotFlags(int id, int bits) {
        // The low 16 bits are the id; the upper bits carry a block size from allocate and are
        // ignored. This overwrites earlier bits rather than adding to them.
        flags[slotIndex[id & 0xFFFF]] = (byte)bits;
    }

    public static void setSlotFlagRange(int range, int bits) {
        int id = range & 0xFFFF;
        int count = range >>> 16;
        // count is size minus one, and the post-decrement test runs count + 1 times: allocate(5)
        // stores 4, giving ids id to id + 4.
        while (count-- >= 0) {
            setSlotFlags(id++, bits);
        }
    }

    public static void setSlotFlagsFor(int[] ids, int bits) {
        for (int i = ids.length; --i >= 0; ) {
            setSlotFlags(ids[i], bits);
        }
    }

    public static void setForDimension(int id, int dimension, int bits) {
        // Requests the slot this entry would use for every value of one dimension, leaving the
        // other dimension values as they are.
        for (int i = dimensions[dimension]; --i >= 0; ) {
            setSlotFlags(valueWith(id, dimension, i), bits);
        }
    }

    public static int getValue(int id) {
        return computeSlot(id, currentValues);
    }

    public static int valueWith(int id, int dimension, int extra) {
        // Works on a copy so currentValues and the index built from it stay unchanged.
        System.arraycopy(currentValues, 0, tempValues, 0, currentValues.length);
        tempValues[dimension] = (byte)extra;
        return computeSlot(id, tempValues);
    }

    /**
     * Offset is a mixed-radix number with the first listed dimension lowest: dimensions [0, 1] of
     * sizes 2 and 3 with values 1 and 2 give 1 * 1 + 2 * 2 = 5. The result includes the entryCount
     * offset, as slotIndex expects for ids at or above entryCount.
     */
    public static int computeSlot(int id, byte[] values) {
        int offsetInDimensions = 0;
        int stride = 0;
        byte[] strideList = entryDimensions[id];
        if (strideList != null) {
            stride = 1;
            for (int i = -1; ++i < strideList.length; ) {
                offsetInDimensions += stride * values[strideList[i]];
                stride *= dimensions[strideList[i]];
            }
            if (lookupTables[id] != null) {
                offsetInDimensions = lookupTables[id][offsetInDimensions];
            }
        }
        return slotBase[id] + offsetInDimensions;
    }

    /**
     * Releases contents at once rather than through flags: bit 2 drops the value and bit 1 the raw
     * bytes, for every slot of an entry or the one slot of any other id.
     */
    public static void clearSlotFlagRange(int id, int bits) {
        int count = 1;
        int startSlot = 0;
        int index;
        if ((index = id & 0xFFFF) < entryCount) {
            startSlot = slotBase[index];
            count = slotBase[index + 1] - startSlot;
            startSlot -= entryCount;
        } else {
            startSlot = slotIndex[index];
        }
        while (--count >= 0) {
            if ((bits & 2) != 0) {
                slotValues[startSlot] = null;
            }
            if ((bits & 1) != 0) {
                slotData[startSlot] = null;
            }
            startSlot++;
        }
    }

    public static void orSlotFlag(int id, int bits) {
        // Moves keep bits into the release positions, so bit 1 becomes 4 and bit 2 becomes 8.
        int shifted = bits << 2;
        int index;
        if ((index = id & 0xFFFF) < entryCount) {
            int startSlot = slotBase[index];
            int endSlot = slotBase[index + 1];
            for (int slot = startSlot; slot < endSlot; ) {
                flags[slot++ - entryCount] |= shifted;
            }
        } else {
            flags[slotIndex[index]] |= shifted;
        }
    }

    public static void orSlotFlags(int[] ids, int bits) {
        for (int i = ids.length; --i >= 0; ) {
            orSlotFlag(ids[i], bits);
        }
    }

    public static void orSlotFlagRange(int range, int bits) {
        int id = range & 0xFFFF;
        int count = range >>> 16;
        for (; count-- >= 0; ) {
            orSlotFlag(id++, bits);
        }
    }

    public static void setObject(int id, Object obj) {
        slotValues[slotIndex[id & 0xFFFF]] = obj;
    }

    public static byte[] getBytes(int id) {
        return slotData[slotIndex[id & 0xFFFF]];
    }

    public static Object getObject(int id) {
        Object o;
        if ((o = slotValues[slotIndex[id & 0xFFFF]]) == null) {
            // Decodes from cached raw bytes only; no file is read here, so without bytes the
            // result stays null.
            decodeSlot(slotIndex[id & 0xFFFF], slotData[slotIndex[id & 0xFFFF]]);
            o = slotValues[slotIndex[id & 0xFFFF]];
        }
        return o;
    }

    public static boolean isEmpty(int id) {
        return slotValues[slotIndex[id & 0xFFFF]] == null;
    }

    public static boolean isLoaded(int id) {
        return slotValues[slotIndex[id & 0xFFFF]] != null;
    }

    public static Image getImage(int id) {
        return (Image)getObject(id);
    }

    public static Object takeObject(int id, int keepBits) throws Exception {
        int idx = slotIndex[id & 0xFFFF];
        boolean wasEmpty = slotValues[idx] == null;
        // Asks for the value on top of the caller's bits, then loads everything pending up to this
        // slot.
        setSlotFlags(id, keepBits | 2);
        loadUpTo(idx);
        Object o = slotValues[idx];
        // A value that was not cached before is handed out without staying cached unless keepBits
        // includes 2.
        if (wasEmpty && (keepBits & 2) == 0) {
            slotValues[idx] = null;
        }
        return o;
    }

    public static void reset() throws Exception {
        // Processes every pending request, then restarts streaming from slot zero.
        loadUpTo(slotCount - 1);
        closeStream();
        collectGarbage();
    }

    public static void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
        }
        nextStreamSlot = 0;
    }

    private static void loadUpTo(int targetSlot) throws Exception {
        int slotIdx = flags.length;
        while (--slotIdx >= 0) {
            int mask;
            // mask keeps release bits whose matching keep bit is clear, so a slot both kept and
            // released keeps its contents; slotData only covers table slots.
            if (((mask = (flags[slotIdx] >> 2) & ~flags[slotIdx]) & 1) != 0 &&
                slotIdx < slotCount) {
                slotData[slotIdx] = null;
            }
            if ((mask & 2) != 0) {
                slotValues[slotIdx] = null;
            }
            // Clears release bits and leaves keep bits as requests for the loop below.
            flags[slotIdx] &= 3;
        }
        int fileIdx = 0;
        // Finds the file and the position within it of the last slot read; with nextStreamSlot
        // zero this is file 0, position -1.
        int fileSlot = nextStreamSlot - 1;
        while (fileSlot >= resourceSizes[fileIdx]) {
            fileSlot -= resourceSizes[fileIdx++];
        }
        int slot = nextStreamSlot - 1;
        while (++slot <= targetSlot) {
            // Crossing into the next file closes the stream so the next read opens that file.
            if (++fileSlot >= resourceSizes[fileIdx]) {
                fileIdx++;
                fileSlot = 0;
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }
            boolean needsValue = slotValues[slot] == null &&
                ((flags[slot] & 2) != 0);
            byte[] rawData = null;
            // Raw bytes are read when they are to be kept or needed to decode a missing value.
            boolean needsData = slotData[slot] == null &&
                ((flags[slot] & 1) != 0 || needsValue);
            if (needsData) {
                // A freshly opened file skips its first fileSlot records; an open stream skips
                // only the records since the last one read.
                int skipCount = fileSlot;
                if (stream == null) {
                    stream = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[fileIdx]));
                } else {
                    skipCount = slot - nextStreamSlot;
                }
                while (--skipCount >= 0) {
                    // Each record is an int length followed by that many bytes.
                    stream.skip(stream.readInt());
                }
                int size = stream.readInt();
                rawData = new byte[size];
                stream.readFully(rawData);
                nextStreamSlot = slot + 1;
                GameCanvas.refresh();
            } else {
                rawData = slotData[slot];
            }
            if ((flags[slot] & 1) != 0) {
                slotData[slot] = rawData;
            }
            if (needsValue) {
                decodeSlot(slot, rawData);
            }
            // Zeroing the flags marks the request as served.
            flags[slot] = 0;
        }
        rebuildIndex();
    }

    private static void decodeSlot(int slot, byte[] data) {
        try {
            // If decoding throws, the stack trace is printed and the slot keeps its old value.
            Object back = data;
            switch (slotTypes[slotGroup[slot]]) {
                case 1:
                    back = Image.createImage(data, 0, data.length);
                    break;
                case 2:
                case 3:
                case 4:
                    back = toIntArray(data);
                    break;
            }
            slotValues[slot] = back;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int[] toIntArray(byte[] b) {
        // Reads four bytes per int, big-endian, walking back from the end: {0, 0, 1, 2} gives 258.
        int[] result = new int[b.length >> 2];
        int i = b.length;
        while (i > 0) {
            result[--i >> 2] = (b[i] & 0xFF) |
                ((b[--i] & 0xFF) << 8) |
                ((b[--i] & 0xFF) << 16) |
                ((b[--i] & 0xFF) << 24);
        }
        return result;
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    public static int allocate(int count) {
        // With 10 entries, 50 slots and nothing allocated yet, allocate(5) returns 60 | 4 << 16:
        // ids 60 to 64, which map to slots 50 to 54.
        int result = allocatedCount + entryCount + slotCount | ((count - 1) << 16);
        allocatedCount += count;
        return result;
    }

    public static int allocateOne() {
        return allocate(1);
    }

    // skips a block of four, then takes a single id
    public static int allocateAfterBlock() {
        ResourceCache.allocate(4);
        return ResourceCache.allocateOne();
    }

    // skips a single id, then takes a block of five
    public static int allocateBlockAfterId() {
        ResourceCache.allocateOne();
        return ResourceCache.allocate(5);
    }

    /**
     * Reserves two ids and discards them; the result is always true.
     */
    public static boolean skipTwoIds() {
        ResourceCache.allocateOne();
        ResourceCache.allocateOne();
        return true;
    }
}
