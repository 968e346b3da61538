/*
 * Exposes an ElementSet as a java.util.Set by forwarding queries to the wrapped delegate. size()
 * goes through count(), which subclasses may override. contains, isEmpty, hashCode and toString go
 * straight to the delegate, and both toArray forms hand the copying to ArrayCopies.
 */
package unnamed;

import java.util.Collection;
import java.util.Set;

public abstract class DelegatingSet<T> implements Set<T>, MappedCollectionMarker {
    public final ElementSet delegate;

    public DelegatingSet(ElementSet delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int size() {
        return count();
    }

    @Override
    public Object[] toArray() {
        return ArrayCopies.copyToArray(this);
    }

    @Override
    public Object[] toArray(Object[] objArr) {
        return ArrayCopies.copyToTypedArray(this, objArr);
    }

    /**
     * Reads the delegate's size field directly, and size() depends on this value.
     */
    public int count() {
        return this.delegate.size;
    }

    @Override
    public boolean contains(Object element) {
        return this.delegate.contains(element);
    }

    @Override
    public boolean containsAll(Collection<? extends Object> collection) {
        // Stops at the first element the delegate lacks, and an empty collection yields true.
        for (Object element : collection) {
            if (!this.delegate.contains(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same runtime class, so instances of two different subclasses are
        // never equal even if their delegates match. When the classes match, the two delegates are
        // compared.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Equality.areEqual(this.delegate, ((DelegatingSet<?>) obj).delegate);
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    public String toString() {
        return this.delegate.toString();
    }
}
