package unnamed;

/**
 * Clears the shared focus registry when the owning effect is disposed.
 */
public final class SidebarFocusDisposable implements xb1 {
    @Override
    public void a() {
        SidebarFocusRegistry.INSTANCE.clear();
    }
}
