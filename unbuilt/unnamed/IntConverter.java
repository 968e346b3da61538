/*
 * Static shortcut that passes an int to IntConverterImpl.INSTANCE.convert and returns its result.
 */
package unnamed;

public abstract class IntConverter {
    public static final int convert(int i) {
        return IntConverterImpl.INSTANCE.convert(i);
    }


}
