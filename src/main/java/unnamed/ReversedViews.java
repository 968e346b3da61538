/*
 * Wraps a SerialDescriptor in Iterable views over its element descriptors and its element names.
 * Each iterator() call creates a fresh iterator starting at index 0, so a view can be looped over
 * more than once. Each view holds only the captured descriptor.
 */
package unnamed;

import java.util.Iterator;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlinx.serialization.descriptors.SerialDescriptor;

public abstract class ReversedViews {

    public static final Iterable<SerialDescriptor> itemsReversed(SerialDescriptor builder) {
        class ReversedItemsIterable implements Iterable<SerialDescriptor>, KMappedMarker {
            @Override
            public Iterator iterator() {
                return new ReversedItemIterator(builder);
            }
        }
        return new ReversedItemsIterable();
    }

    public static final Iterable<String> stringsReversed(SerialDescriptor builder) {
        class ReversedStringsIterable implements Iterable<String>, KMappedMarker {
            @Override
            public Iterator iterator() {
                return new ReversedStringIterator(builder);
            }
        }
        return new ReversedStringsIterable();
    }
}
