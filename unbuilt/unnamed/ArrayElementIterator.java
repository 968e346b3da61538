package unnamed;

public final class ArrayElementIterator extends PairBufferIterator {

    @Override
    public Object next() {
        StateChecks.ensure(hasNextItem());
        // Index moves two slots per element: from 0 to 2, reading slot 1.
        setIndex(getIndex() + 2);
        // Returns the second slot of the pair just stepped over
        return getBuffer()[getIndex() - 1];
    }
}
