/*
 * Holds two long values. equals compares first with zk2.e and second with zc1.f, and hashCode is
 * zk2.f(first) times 31 plus zc1.i(second). Factory builds a pair from either value and derives
 * the other through the x41 argument and al2.
 */
package unnamed;

public final class SizePair {
    public final long first;
    public final long second;

    public SizePair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SizePair)) return false;
        long ownFirst = this.first;
        SizePair that = (SizePair)other;
        return zk2.e(ownFirst, that.first) && zc1.f(this.second, that.second);
    }

    public int hashCode() {
        long ownFirst = this.first;
        int result = zk2.f(ownFirst);
        result = result * 31 + zc1.i(this.second);
        return result;
    }

    /**
     * The uy0 argument is ignored; every caller shown passes null.
     */
    public SizePair( long first,  long second, uy0 marker) {
        this(first, second);
    }

    public  static final class Factory {

        /**
         * Keeps value as second and the converted result as first; fromSecond does the reverse.
         */
        public final SizePair fromFirst(long value, x41 density) {
            long t = density.K1(value);
            long converted = al2.c(t);
            return new SizePair(converted, value, null);
        }

        public final SizePair fromSecond(long value, x41 density) {
            long t = al2.d(value);
            return new SizePair(value, density.a0(t), null);
        }

        public Factory() {
        }

        public Factory(uy0 marker) {
            this();
        }
    }

    public static final SizePair.Factory FACTORY = new SizePair.Factory((uy0)null);


    /**
     * Built from zk2.b.a() and zc1.b.b() through the same constructor.
     */
    public static final SizePair ZERO = new  SizePair( zk2.b.a(),  zc1.b.b(),null);
}
