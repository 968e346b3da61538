package unnamed;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class HeifExtractor implements no1 {

    private final c85 scratch = new c85(4);
    private final ml6 delegate = new ml6(-1, -1, "image/heif");

    /**
     * Skips the first 4 bytes, then needs the next two 4-byte words to equal both box-type
     * constants in order; the second is read only if the first matches.
     */
    @Override
    public boolean i(oo1 input) throws EOFException, InterruptedIOException, an.a, er5.a, jk7.a, mp1.a, nd2, pl0.a {
        input.h(/* length= */ 4);
        return matchesBoxType(input, 1718909296) && matchesBoxType(input, 1751476579);
    }

    /**
     * Everything except sniffing goes to delegate, which is built for "image/heif".
     */
    @Override
    public void c(po1 output) {
        delegate.c(output);
    }

    @Override
    public void b(long position, long timeUs) {
        delegate.b(position, timeUs);
    }

    @Override
    public int h(oo1 input,  ck5 seekPosition) throws EOFException, InterruptedIOException, an.a, er5.a, jk7.a, mp1.a, nd2, pl0.a {
        return delegate.h(input, seekPosition);
    }

    @Override
    public void release() {}

    /**
     * Reusing scratch relies on X(4) before each read, so O() sees only these 4 bytes.
     */
    private boolean matchesBoxType(oo1 input, int boxType) throws EOFException, InterruptedIOException, an.a, er5.a, jk7.a, mp1.a, nd2, pl0.a {
        scratch.X(/* limit= */ 4);
        input.o(scratch.f(), /* offset= */ 0, /* length= */ 4);
        return scratch.O() == boxType;
    }
}
