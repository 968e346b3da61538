package unnamed;

import java.util.Iterator;

public final class ReversedStringIterator implements Iterator<String>, MappedCollectionMarker {
    public final StringTable builder;
    public int remaining;

    public ReversedStringIterator(StringTable stringTable) {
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
    public String next() {
        StringTable stringTable = this.builder;
        int i = this.remaining;
        this.remaining = i - 1;
        // With count 3, remaining runs 3, 2, 1 and names come from indices 0, 1, 2.
        return stringTable.getNameAt(stringTable.getCount() - i);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
