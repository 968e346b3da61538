/*
 * Immutable holder of a FirstPart and a SecondPart fixed in the constructor; the getters return
 * those final fields.
 */
package unnamed;

public final class Pair {
    public final FirstPart first;
    public final SecondPart second;

    public Pair(FirstPart first, SecondPart second) {
        this.first = first;
        this.second = second;
    }

    public final SecondPart getSecond() {
        return this.second;
    }

    public final FirstPart getFirst() {
        return this.first;
    }
}
