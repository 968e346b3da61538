/*
 * Declares how list content is registered: as single items with an optional key and content type,
 * or as runs of count items whose key, type and content are functions of the index.
 */
package unnamed;

public interface ListContentScope {
    // Applies the default arguments selected by the mask bits before delegating to addItem.
    static void addItemDefault(ListContentScope scope, Object key, Object contentType, Callback3 content, int mask, Object marker) {
        // Bit 1 of the mask drops key and bit 2 drops contentType, so mask 3 passes both as null.
        if (marker == null) {
            scope.addItem((mask & 1) != 0 ? null : key, (mask & 2) != 0 ? null : contentType, content);
            return;
        }
        ErrorHelper.throwUnsupported("Super calls with default arguments not supported in this target, function: item");
    }

    void addIndexedItems(int count, Callback1 key, Callback1 type, Callback4 content);

    void addItem(Object key, Object contentType, Callback3 content);
}
