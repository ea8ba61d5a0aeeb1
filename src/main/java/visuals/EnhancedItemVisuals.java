package visuals;

/**
 * The values an item drawn from its own sheet uses when it does not tune its frame: no offset,
 * scale 1 on the ground and in flight, and the slot keeps the item's emitter.
 */
public final class EnhancedItemVisuals {

    private EnhancedItemVisuals() {}

    public static float drawOffsetX(Object item) { return 0f; }
    public static float drawOffsetY(Object item) { return 0f; }
    public static float offsetX(Object item) { return 0f; }
    public static float offsetY(Object item) { return 0f; }
    public static float spriteScale(Object item) { return 1f; }
    public static float missileScale(Object item) { return 1f; }
    public static boolean suppressSlotEmitter(Object item) { return false; }
    public static boolean suppressEmitter(Object item) { return false; }
}
