/*
 * Walks the child element descriptors of a SerialDescriptor as an Iterator. remaining starts at
 * the element count and drops by one on each next call, and the index read is the count minus
 * remaining, so elements come out from index 0 upward. Example: with three elements, next reads 0,
 * then 1, then 2, and hasNext turns false.
 */
package unnamed;

import java.util.Iterator;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlinx.serialization.descriptors.SerialDescriptor;

public final class ReversedItemIterator implements Iterator<SerialDescriptor>, KMappedMarker {
    public final SerialDescriptor builder;
    public int remaining;

    public ReversedItemIterator(SerialDescriptor stringTable) {
        this.builder = stringTable;
        this.remaining = stringTable.getElementsCount();
    }

    @Override
    public boolean hasNext() {
        return this.remaining > 0;
    }

    @Override
    public SerialDescriptor next() {
        SerialDescriptor stringTable = this.builder;
        int i = this.remaining;
        this.remaining = i - 1;
        return stringTable.getElementDescriptor(stringTable.getElementsCount() - i);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
