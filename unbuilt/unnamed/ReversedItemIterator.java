package unnamed;

import java.util.Iterator;

public final class ReversedItemIterator implements Iterator<StringTable>, MappedCollectionMarker {
    public final StringTable builder;
    public int remaining;

    public ReversedItemIterator(StringTable stringTable) {
        this.builder = stringTable;
        // Count is captured once, but next() rereads getCount, so a size change shifts the
        // indices.
        this.remaining = stringTable.getCount();
    }

    @Override
    public boolean hasNext() {
        return this.remaining > 0;
    }

    @Override
    public StringTable next() {
        StringTable stringTable = this.builder;
        int i = this.remaining;
        this.remaining = i - 1;
        // Yields index count minus remaining: a count of 3 gives 0, 1, 2 in that order.
        return stringTable.getChild(stringTable.getCount() - i);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
