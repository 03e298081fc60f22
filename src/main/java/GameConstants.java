public interface GameConstants
{

    public static final int valueP = ResourceCache.allocateIds(16);
    public static final int valueQ = ResourceCache.allocateIds(14);
    public static final int limitC = ResourceCache.allocateIds(4);
    public static final int valueI = ResourceCache.allocateId();
    public static final int valueZ = ResourceCache.allocateId();
    public static final int valueB = ResourceCache.allocateId();
    public static final int valueC = ResourceCache.allocateId();
    public static final int valueS = allocateAfterBlock();
    public static final int valueF = ResourceCache.allocateId();
    public static final int valueD = allocateBlockAfterId();
    public static final int valueL = ResourceCache.allocateId();
    public static final int valueA = ResourceCache.allocateId();
    public static final boolean flag = skipTwoIds();

    // skips a block of four, then takes a single id
    static int allocateAfterBlock()
    {
        ResourceCache.allocateIds(4);
        return ResourceCache.allocateId();
    }

    // skips a single id, then takes a block of five
    static int allocateBlockAfterId()
    {
        ResourceCache.allocateId();
        return ResourceCache.allocateIds(5);
    }

    static boolean skipTwoIds()
    {
        ResourceCache.allocateId();
        ResourceCache.allocateId();
        return true;
    }

}
