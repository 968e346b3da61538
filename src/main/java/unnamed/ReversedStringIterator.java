/*
 * Yields the element names of a SerialDescriptor in index order, using the same countdown as
 * ReversedItemIterator: the index is the count minus remaining before the decrement. Callers must
 * check hasNext first, because once remaining is 0, next would ask the descriptor for an index
 * equal to the element count.
 */
package unnamed;

import java.util.Iterator;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlinx.serialization.descriptors.SerialDescriptor;

public final class ReversedStringIterator implements Iterator<String>, KMappedMarker {
    public final SerialDescriptor builder;
    public int remaining;

    public ReversedStringIterator(SerialDescriptor stringTable) {
        this.builder = stringTable;
        this.remaining = stringTable.getElementsCount();
    }

    @Override
    public boolean hasNext() {
        return this.remaining > 0;
    }

    @Override
    public String next() {
        SerialDescriptor stringTable = this.builder;
        int i = this.remaining;
        this.remaining = i - 1;
        return stringTable.getElementName(stringTable.getElementsCount() - i);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
