/**
 * Holds resource ids handed out by ResourceCache. Interface fields are initialised in the order
 * written, so each allocate call runs in that sequence.
 */
public interface GameConstants
{

    public static final int MENU_MORPHS = ResourceCache.allocate(16);
    public static final int INTRO_MORPHS = ResourceCache.allocate(14);
    public static final int LOCKED_PICTURES = ResourceCache.allocate(4);
    public static final int valueI = ResourceCache.allocateOne();
    public static final int valueZ = ResourceCache.allocateOne();
    public static final int valueB = ResourceCache.allocateOne();
    public static final int valueC = ResourceCache.allocateOne();
    public static final int LEFT_MORPH = ResourceCache.allocateAfterBlock();
    public static final int RIGHT_MORPH = ResourceCache.allocateOne();
    public static final int valueD = ResourceCache.allocateBlockAfterId();
    public static final int METER_GRID = ResourceCache.allocateOne();
    public static final int METER_GRADIENT = ResourceCache.allocateOne();
    /**
     * The final boolean holds skipTwoIds's result, called after every id above.
     */
    public static final boolean flag = ResourceCache.skipTwoIds();

}
