/*
 * Contract for reading by byte position: a readiness check, skipping a count of bytes, and a
 * suspending readAt.
 */
package unnamed;

public interface RangeReader {
    boolean isReady();

    long skipBytes(long length);

    Object readAt(long position, Continuation continuation);
}
