/*
 * Collects list content into an IntervalStore through the ListContentScope calls. The constructor
 * runs the builder block against this object, so every item the block registers is in intervals
 * before construction ends. addItem stores a one-element interval whose key and type functions
 * ignore the index, with the content wrapped as a composable. addIndexedItems stores count
 * elements using the caller's functions. getScopeOrEmpty falls back to an empty lookup while scope
 * is unset.
 */
package unnamed;

public final class LazyIntervalContent extends IntervalContent implements ListContentScope {
    public RangeKeyIndexLookup scope;
    public final IntervalStore intervals;

    public LazyIntervalContent(Callback1 block) {
        super();
        this.intervals = new IntervalStore();
        // intervals must be assigned before this call, because the block's add calls reach it
        // through getIntervals.
        block.invoke(this);
    }

    @Override
    public IntervalStore getIntervals() {
        return this.intervals;
    }

    @Override
    public void addItem(Object key, Object contentType, Callback3 content) {
        // A null key leaves the key function itself null instead of a function returning null; the
        // same number goes to the wrapper here and to traceStart in itemContent.
        getIntervals().add(1, new ItemInterval(key != null ? index -> keyPassthrough(key, ((Integer) index).intValue()) : null, index -> typePassthrough(contentType, (Integer) index), ComposableWrappers.wrap(-857469575, true, (Callback4) (itemHost, index, composer, flags) -> itemContent(content, (ItemHost) itemHost, (Integer) index, (ComposerHandle) composer, (Integer) flags))));
    }

    @Override
    public void addIndexedItems(int count, Callback1 key, Callback1 type, Callback4 content) {
        getIntervals().add(count, new ItemInterval(key, type, content));
    }

    public final KeyIndexLookup getScopeOrEmpty() {
        RangeKeyIndexLookup current = this.scope;
        return current != null ? current : KeyIndexLookups.empty();
    }

    public static Object typePassthrough(Object type, int i) {
        return type;
    }

    public static Object keyPassthrough(Object key, int i) {
        return key;
    }

    // Composable body of a single item: runs the content unless the composer allows skipping it.
    public static UnitValue itemContent(Callback3 content, ItemHost itemHost, int index, ComposerHandle composer, int flags) {
        // When neither bit 2 nor bit 4 is set, the host is compared: for example, flags 0 becomes
        // 2 if the host is unchanged and 4 if it changed.
        if ((flags & 6) == 0) {
            flags |= composer.changed(itemHost) ? 4 : 2;
        }
        // The first argument is false only when bits 2 and 128 are set and bit 1 is clear, as with
        // flags 130.
        if (composer.shouldExecute((flags & 131) != 130, flags & 1)) {
            if (CompositionTracing.isTracing()) {
                CompositionTracing.traceStart(-857469575, flags, -1, "androidx.compose.foundation.lazy.LazyListIntervalContent.item.<anonymous> (LazyListIntervalContent.kt:56)");
            }
            // Only bits 2, 4 and 8 of the flags are passed on to the content.
            content.invoke(itemHost, composer, Integer.valueOf(flags & 14));
            if (CompositionTracing.isTracing()) {
                CompositionTracing.traceEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }
}
