/*
 * Holds an sd7 and three sy1 values. g creates a new l47 from them, while i casts an existing node
 * to l47 and overwrites its four fields through copyInto.
 */
package unnamed;

final class SnapshotState extends en4 {

    public final sd7 owner;
    public final sy1 start;
    public final sy1 end;
    public final sy1 extra;

    public SnapshotState(sd7 owner,  sy1 start, sy1 end, sy1 extra) {
        this.owner = owner;
        this.start = start;
        this.end=end;
        this.extra=extra;

    }


    /**
     * Fields compare by reference, not equals, so two states are equal only when they hold the
     * very same objects.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SnapshotState)) return false;
        SnapshotState that = (SnapshotState) other;

        if (owner != that.owner) return false;
        if (start != that.start) return false;
        if (end != that.end) return false;

        return extra == that.extra;
    }

    @Override
    public int hashCode() {
        int result = owner.hashCode();
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public void i(wm4.c node) {
        copyInto((l47) node);
    }

    @Override
    public l47 g() {
        return new l47(owner, start, end, extra);
    }

    /**
     * Writes all four fields, so an updated node carries the same values as one made by g.
     */
    public void copyInto(l47 p) {
        p.S2(owner);
        p.Q2(start);
        p.P2(end);
        p.O2(extra);
    }
}
