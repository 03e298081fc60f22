public interface GameConstants
{

    public static final int valueP = ResourceCache.allocate(16);
    public static final int valueQ = ResourceCache.allocate(14);
    public static final int limitC = ResourceCache.allocate(4);
    public static final int valueI = ResourceCache.allocateOne();
    public static final int valueZ = ResourceCache.allocateOne();
    public static final int valueB = ResourceCache.allocateOne();
    public static final int valueC = ResourceCache.allocateOne();
    public static final int valueS = ResourceCache.allocateAfterBlock();
    public static final int valueF = ResourceCache.allocateOne();
    public static final int valueD = ResourceCache.allocateBlockAfterId();
    public static final int valueL = ResourceCache.allocateOne();
    public static final int valueA = ResourceCache.allocateOne();
    public static final boolean flag = ResourceCache.skipTwoIds();

}
