package unnamed;

public final class TextLayoutProxy {
    public final MutableValue layoutState;
    public final TextProvider textProvider;

    public TextLayoutProxy(TextProvider textProvider, TextLayout initialLayout) {
        this.textProvider = textProvider;
        this.layoutState = StateFactory.mutableValueOf(initialLayout, null, 2, null);
    }

    public final TextLayout getLayout() {
        // Read afresh on every query, so a layout set later takes effect at once.
        return (TextLayout) layoutState.getValue();
    }

    public final int getLeftNext(int offset) {
        return getLayout().next(textProvider.getContent(), textProvider.getLeft(), offset);
    }

    public final int getLeftPrevious(int offset) {
        return getLayout().previous(textProvider.getContent(), textProvider.getLeft(), offset);
    }

    public final int getRightNext(int offset) {
        return getLayout().next(textProvider.getContent(), textProvider.getRight(), offset);
    }

    public final int getRightPrevious(int offset) {
        return getLayout().previous(textProvider.getContent(), textProvider.getRight(), offset);
    }

    public final int getLeftBoundaryStart(int offset) {
        return getLayout().boundaryStart(textProvider.getContent(), textProvider.getLeft(), offset);
    }

    public final int getLeftBoundaryEnd(int offset) {
        return getLayout().boundaryEnd(textProvider.getContent(), textProvider.getLeft(), offset);
    }

    public final int getRightBoundaryStart(int offset) {
        return getLayout().boundaryStart(textProvider.getContent(), textProvider.getRight(), offset);
    }

    public final int getRightBoundaryEnd(int offset) {
        return getLayout().boundaryEnd(textProvider.getContent(), textProvider.getRight(), offset);
    }

    public final void setLayout(TextLayout layout) {
        layoutState.setValue(layout);
    }

    public final void updateLayout(TextLayout layout) {
        // Same effect as setLayout.
        setLayout(layout);
    }
}
