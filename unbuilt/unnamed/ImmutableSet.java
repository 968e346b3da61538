/*
 * Builds immutable hash sets from fixed arguments, arrays, collections or an incremental Builder.
 * Most routes end in construct, which inserts into a power-of-two open-addressed table probed
 * linearly from Hashing.smear and drops duplicates. It returns the shared empty set, a
 * SingleElementSet, or a RegularImmutableSet holding the compacted elements, the table, its mask
 * and the sum of element hash codes. The Builder can keep its own table as elements arrive and
 * hand it over when its size still fits.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public abstract class ImmutableSet extends ImmutableCollection implements Set {
   /**
    * Filled lazily by asList without locking and kept out of serialization, so racing threads may
    * each build a list.
    */
   public transient ImmutableList asListCache;

   public static ImmutableSet of(Object element) {
      return new SingleElementSet(element);
   }

   public static ImmutableSet of(Object first, Object second) {
      return construct(2, first, second);
   }

   public static ImmutableSet of(Object first, Object second, Object third) {
      return construct(3, first, second, third);
   }

   public static ImmutableSet of(Object first, Object second, Object third, Object fourth, Object fifth) {
      return construct(5, first, second, third, fourth, fifth);
   }

   /**
    * True when actualCount is under about three quarters of capacity; for capacity 8 the limit is
    * 4 + 2 = 6, so 5 or fewer elements trigger a trimmed copy.
    */
   public static boolean shouldTrim(int actualCount, int capacity) {
      return actualCount < (capacity >> 1) + (capacity >> 2);
   }

   public static boolean hasSpareCapacity(int actualCount, int capacity) {
      return shouldTrim(actualCount, capacity);
   }

   public static ImmutableSet ofCount(int count, Object[] elements) {
      return construct(count, elements);
   }

   /**
    * For setSize 5 the loop starts at 8 and stops since 5.6 is at least 5; for 6 it moves on to
    * 16. Sizes 0 to 2 all give 4.
    */
   public static int chooseTableSize(int setSize) {
      int max = Math.max(setSize, 2);
      if (max < 751619276) {
         // Smallest power of two that keeps the load factor below 0.7
         int tableSize;
         for (tableSize = Integer.highestOneBit(max - 1) << 1; tableSize * 0.7 < max; tableSize <<= 1) {
         }
         return tableSize;
      }
      Preconditions.e(max < 1073741824, "collection too large");
      return 1073741824;
   }

   /**
    * Only the first count entries of elements are read, and the array is rewritten in place, so
    * callers pass arrays they own.
    */
   public static ImmutableSet construct(int count, Object... elements) {
      if (count != 0) {
         if (count != 1) {
            int tableSize = chooseTableSize(count);
            Object[] table = new Object[tableSize];
            int mask = tableSize - 1;
            int index = 0;
            int hashCodeSum = 0;
            int uniqueCount = 0;
            // Open-addressing insert; duplicates are dropped and unique elements compacted to the front
            while (index < count) {
               Object element = ArrayChecks.checkElementNotNull(elements[index], index);
               int hashCode = element.hashCode();
               int probe = Hashing.smear(hashCode);
               while (true) {
                  // The mask wraps the probe into the table; since the load stays below 0.7 an
                  // empty slot always exists and probing ends.
                  int slot = probe & mask;
                  Object existing = table[slot];
                  if (existing == null) {
                     // uniqueCount never exceeds index, so this write only reaches slots already
                     // read.
                     elements[uniqueCount] = element;
                     table[slot] = element;
                     hashCodeSum += hashCode;
                     uniqueCount++;
                  } else if (!existing.equals(element)) {
                     probe++;
                     continue;
                  }
                  index++;
                  break;
               }
            }
            Arrays.fill(elements, uniqueCount, count, null);
            if (uniqueCount == 1) {
               Object only = elements[0];
               Objects.requireNonNull(only);
               return new SingleElementSet(only);
            }
            // Rebuilds with a smaller table when duplicates shrank the need by more than half: 12
            // inputs with 3 unique ones use a 32-slot table, but 3 need only 8.
            if (chooseTableSize(uniqueCount) < tableSize / 2) {
               return construct(uniqueCount, elements);
            }
            Object[] uniqueElements = shouldTrim(uniqueCount, elements.length) ? Arrays.copyOf(elements, uniqueCount) : elements;
            return new RegularImmutableSet(uniqueElements, hashCodeSum, table, mask, uniqueCount);
         }
         Object only = elements[0];
         Objects.requireNonNull(only);
         return of(only);
      }
      return empty();
   }

   public static ImmutableSet copyOf(Collection collection) {
      // An unsorted ImmutableSet is returned itself unless n() reports true; everything else is
      // copied.
      if (collection instanceof ImmutableSet && !(collection instanceof SortedSet)) {
         ImmutableSet set = (ImmutableSet) collection;
         if (!set.n()) {
            return set;
         }
      }
      Object[] elements = collection.toArray();
      return construct(elements.length, elements);
   }

   public static ImmutableSet copyOf(Object[] elements) {
      int length = elements.length;
      if (length != 0) {
         if (length != 1) {
            // Cloned because construct compacts and nulls out the array it gets, which would
            // otherwise change the caller's array.
            return construct(elements.length, (Object[]) elements.clone());
         }
         return of(elements[0]);
      }
      return empty();
   }

   public static ImmutableSet empty() {
      return RegularImmutableSet.EMPTY;
   }

   @Override
   public ImmutableList asList() {
      ImmutableList list = this.asListCache;
      if (list == null) {
         list = createAsList();
         this.asListCache = list;
      }
      return list;
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      }
      // The hash-code shortcut applies only when both sides report fast hash codes; this class
      // reports false, so by default comparison falls through to equalsImpl.
      if (other instanceof ImmutableSet && isHashCodeFast() && ((ImmutableSet) other).isHashCodeFast() && hashCode() != other.hashCode()) {
         return false;
      }
      return SetSupport.equalsImpl(this, other);
   }

   @Override
   public int hashCode() {
      return SetSupport.hashCodeImpl(this);
   }

   public ImmutableList createAsList() {
      return ImmutableList.q(toArray());
   }

   public boolean isHashCodeFast() {
      return false;
   }

   public abstract ReadOnlyIterator readOnlyIterator();

   /**
    * While hashTable is set, add deduplicates through it and hashCodeSum counts only accepted
    * elements; once cleared, duplicates are left for build to remove.
    */
   public static class Builder extends ImmutableCollection.Builder {
      public Object[] hashTable;
      public int hashCodeSum;

      public Builder() {
         super(4);
      }

      @Override
      public ImmutableSet.Builder add(Object element) {
         Preconditions.checkNotNull(element);
         Object[] table = this.hashTable;
         // A missing table, or one too small for the current size, is dropped so later calls and
         // build skip it.
         if (table == null || ImmutableSet.chooseTableSize(this.size) > table.length) {
            this.hashTable = null;
            super.d(element);
            return this;
         } else {
            this.addHashed(element);
            return this;
         }
      }

      public ImmutableSet.Builder addVarargs(Object... elements) {
         Object[] table = this.hashTable;
         if (table != null) {
            int count = elements.length;

            for(int i = 0; i < count; ++i) {
               Object element = elements[i];
               this.add(element);
            }

            return this;
         } else {
            super.e(elements);
            return this;
         }
      }

      public ImmutableSet.Builder addAll(Iterable elements) {
         Preconditions.checkNotNull(elements);
         Object[] table = this.hashTable;
         if (table != null) {
            Iterator iterator = elements.iterator();

            while(iterator.hasNext()) {
               Object element = iterator.next();
               this.add(element);
            }

            return this;
         } else {
            super.b(elements);
            return this;
         }
      }

      /**
       * Needs a non-null table whose length is a power of two; a new element goes into the table,
       * hashCodeSum and super.d, while an equal one returns unchanged.
       */
      public final void addHashed(Object element) {
         Objects.requireNonNull(this.hashTable);
         int mask = this.hashTable.length - 1;
         int hashCode = element.hashCode();
         int probe = Hashing.smear(hashCode);

         while(true) {
            probe &= mask;
            Object[] table = this.hashTable;
            Object existing = table[probe];
            if (existing == null) {
               table[probe] = element;
               this.hashCodeSum += hashCode;
               super.d(element);
               return;
            }

            if (existing.equals(element)) {
               return;
            }

            ++probe;
         }
      }

      public ImmutableSet build() {
         int count = this.size;
         if (count != 0) {
            if (count == 1) {
               Object first = this.contents[0];
               Objects.requireNonNull(first);
               return ImmutableSet.of(first);
            } else {
               ImmutableSet result;
               // The kept table is reused only if its length is exactly what chooseTableSize gives
               // for the final count; otherwise ofCount deduplicates contents again.
               if (this.hashTable != null && ImmutableSet.chooseTableSize(count) == this.hashTable.length) {
                  Object[] elements = this.contents;
                  if (ImmutableSet.hasSpareCapacity(this.size, this.contents.length)) {
                     elements = Arrays.copyOf(elements, this.size);
                  }

                  Object[] table = this.hashTable;
                  result = new RegularImmutableSet(elements, this.hashCodeSum, table, table.length - 1, this.size);
               } else {
                  result = ImmutableSet.ofCount(this.size, this.contents);
                  // construct compacts contents in place, so size drops to the unique count.
                  this.size = result.size();
               }

               // The result may hold the contents array itself, so the builder raises forceCopy
               // and drops its table before any reuse.
               this.forceCopy = true;
               this.hashTable = null;
               return result;
            }
         } else {
            return ImmutableSet.empty();
         }
      }
   }
}
