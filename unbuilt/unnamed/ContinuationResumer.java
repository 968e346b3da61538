/*
 * Keeps the u10 given at construction; x ignores its cause and passes continuation.s(v()) to
 * continuation.N, while w returns true.
 */
package unnamed;

public final class ContinuationResumer extends qn2 {
    public final u10 continuation;

    public ContinuationResumer(u10 continuation) {
        this.continuation = continuation;
    }

    @Override
    public boolean w() {
        return true;
    }

    @Override
    public void x(Throwable cause) {
        u10 continuation = this.continuation;
        continuation.N(continuation.s(v()));
    }
}
