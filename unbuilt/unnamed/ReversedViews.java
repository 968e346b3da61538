package unnamed;

import java.util.Iterator;

public abstract class ReversedViews {

    /**
     * Each iteration builds a fresh iterator, so the view can be walked many times and sees the
     * count at that moment.
     */
    public static final Iterable<StringTable> itemsReversed(StringTable builder) {
        class ReversedItemsIterable implements Iterable<StringTable>, MappedCollectionMarker {
            @Override
            public Iterator iterator() {
                return new ReversedItemIterator(builder);
            }
        }
        return new ReversedItemsIterable();
    }

    public static final Iterable<String> stringsReversed(StringTable builder) {
        class ReversedStringsIterable implements Iterable<String>, MappedCollectionMarker {
            @Override
            public Iterator iterator() {
                return new ReversedStringIterator(builder);
            }
        }
        return new ReversedStringsIterable();
    }
}
