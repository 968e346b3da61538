package unnamed;

/**
 * The transform hooks default to identity: bounds, longs and ints pass through unchanged unless a
 * subclass overrides them.
 */
public abstract class DelegatingWrapper extends ni0 {
    public final yj4 delegate;

    public DelegatingWrapper(yj4 delegate) {
        this.delegate = delegate;
    }

    public abstract void render(ad7 output);

    public yj4.b transformBound(yj4.b bound) {
        return bound;
    }

    public final yj4.b transformChildBound(Void context, yj4.b bound) {
        return transformBound(bound);
    }

    public long transformLong(long value, yj4.b bound) {
        return value;
    }

    public final long transformChildLong(Void context, long value, yj4.b bound) {
        return transformLong(value, bound);
    }

    public int transformInt(int value) {
        return value;
    }

    public final int transformChildInt(Void context, int value) {
        return transformInt(value);
    }

    /**
     * Context and content are ignored; only output reaches render.
     */
    public final void renderChild(Void context, yj4 content, ad7 output) {
        render(output);
    }

    public void reset() {
        resetContext();
    }

    public final void resetContext() {
        H(NO_ARG, delegate);
    }

    /**
     * Context arrives as Object and is cast to Void, so only null may be passed; any other object
     * throws ClassCastException.
     */
    @Override
    public yj4.b D(Object context, yj4.b bound) {
        return transformChildBound((Void) context, bound);
    }

    @Override
    public long E(Object context, long value, yj4.b bound) {
        return transformChildLong((Void) context, value, bound);
    }

    @Override
    public int F(Object context, int value) {
        return transformChildInt((Void) context, value);
    }

    @Override
    public void G(Object context, yj4 content, ad7 output) {
        renderChild((Void) context, content, output);
    }

    /**
     * State queries and m() go straight to the delegate.
     */
    @Override
    public hh4 h() {
        return delegate.h();
    }

    @Override
    public ad7 l() {
        return delegate.l();
    }

    @Override
    public boolean k() {
        return delegate.k();
    }

    @Override
    public void m(hh4 operation) {
        delegate.m(operation);
    }

    /**
     * reset() runs after the base z(), so H is re-run with the delegate once the element is set;
     * an overriding reset that skips resetContext drops that step.
     */
    @Override
    public final void z(af7 element) {
        super.z(element);
        reset();
    }

    public static final Void NO_ARG = null;
}
