/*
 * Presents a MapBuilder's keys as a set without copying them: size, membership and each iterator
 * read the map as it is when called, and adding a key always throws.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

/**
 * Key set view of a map builder; removing and clearing write through to the map.
 */
public final class KeySetView extends MutableSetBase implements Set, MutableSetMarker {
   public final MapBuilder backingMap;

   public KeySetView(MapBuilder backingMap) {
      this.backingMap = backingMap;
   }

   @Override
   public Iterator iterator() {
      // Each call creates a new iterator over the map's current keys.
      return new MapBuilderKeyIterator(this.backingMap);
   }

   @Override
   public int getSize() {
      return this.backingMap.size();
   }

   @Override
   public boolean contains(Object element) {
      return this.backingMap.containsKey(element);
   }

   @Override
   public boolean add(Object element) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean remove(Object element) {
      // The result comes from the membership check, not from the map's remove, so true means the
      // key was present before the call.
      if (this.backingMap.containsKey(element)) {
         this.backingMap.remove(element);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void clear() {
      this.backingMap.clear();
   }
}
