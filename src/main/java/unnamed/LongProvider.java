/*
 * Abstract supplier of one long value, which subclasses return from get.
 */
package unnamed;

public abstract class LongProvider {
    public abstract long get();
}
