/*
 * Packs a float into the high 32 bits and flag1 and flag2 into bits 0 and 1, then passes that long
 * to PackedBits.pack, e.g. (1.0f, true, false) gives 0x3F800000_00000001 first.
 */
package unnamed;

public abstract class PackedFloatBits {
    public static final long pack(float main, boolean flag1, boolean flag2) {
        return PackedBits.pack(((flag1 ? 1L : 0L) | (flag2 ? 2L : 0L)) & 0xFFFFFFFFL | (long) Float.floatToRawIntBits(main) << 32);
    }

    /**
     * Bit 4 in mask means flag2 was omitted and defaults to false.
     */
    public static long pack$default(float main, boolean flag1, boolean flag2, int mask, Object marker) {
        if ((mask & 4) != 0) {
            flag2 = false;
        }
        return pack(main, flag1, flag2);
    }

    public static final long create(float main, boolean flag1, boolean flag2) {
        return pack(main, flag1, flag2);
    }
}
