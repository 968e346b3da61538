/*
 * Clears the shared SidebarFocusRegistry when the sidebar's disposable effect is disposed.
 */
package unnamed;

import androidx.compose.runtime.DisposableEffectResult;

public final class SidebarFocusDisposable implements DisposableEffectResult {
    @Override
    public void dispose() {
        SidebarFocusRegistry.INSTANCE.clear();
    }
}
