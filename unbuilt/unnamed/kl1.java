/*
 * Holds one tf7 given at construction and returns it from b().
 */
package unnamed;

public final class kl1 extends jl1 {
    public final tf7 d;

    public kl1(tf7 d) {
        super(null);
        this.d = d;
    }

    @Override
    public tf7 b() {
        return d;
    }
}
