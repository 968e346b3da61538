/*
 * Builds the addon settings screen from composable functions. The page function reads the
 * repository state, lays out a row per installed addon plus an add row, and shows a URL dialog
 * while a remembered flag is true. addonsSettingsPage obtains the AddonsRepository view model,
 * collects its addons, adding and message states, and hands them to addonsPageContent, which draws
 * each addon's status with addonStatusIndicator and sends row clicks to openAddonPage. The add
 * row's click runs showUrlDialogIfIdle to raise the flag, and the dialog's cancel and submit
 * callbacks lower it again through hideUrlDialog and submitAddonUrl.
 */
package unnamed;

import androidx.lifecycle.b0;

import java.util.List;

public final class AddonsSettingsComposables {
    public static final AddonsSettingsComposables INSTANCE = new AddonsSettingsComposables();

    /**
     * Wraps addonsSettingsPage under key 820124159, the same key the page passes to ki0.m, so
     * callers receive the whole page as one jz1 value through getLambda$820124159.
     */
    public static jz1 lambda$820124159 = be0.b(820124159, false,
            (jz1) (given0, given1, given2, given3) -> addonsSettingsPage((mu1) given0, (sy1) given1, (hi0) given2, (Integer) given3));

    public static al7 addonStatusIndicator(Addon addon, boolean enabled, hi0 $composer, int $changed) {
        // When the caller left bits 6 unset, enabled is checked here and the result is recorded as
        // 4 or 2. For example, $changed 0 with a true result becomes 4, and 4 & 19 is 4, not 18,
        // so the true branch draws.
        if (($changed & 6) == 0) {
            $changed |= $composer.c(enabled) ? 4 : 2;
        }
        if ($composer.C(($changed & 19) != 18, $changed & 1)) {
            if (ki0.j()) {
                ki0.m(-324494594, $changed, -1, "dev.example.openstrm.livetv.settings.ComposableSingletons$AddonsSettingsPageKt.lambda$820124159.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AddonsSettingsPage.kt:53)");
            }
            // Shifting left by three and masking with 112 moves enabled's bits up one field, so 4
            // becomes 32.
            AddonsSettingsPageKt.drawAddonStatusCircle(addon.getStatus(), enabled, $composer, ($changed << 3) & 112);
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            $composer.A();
        }
        return al7.a;
    }

    /**
     * Builds an addon page for this addon's id and name and hands it to the caller's onAction.
     */
    public static al7 openAddonPage(sy1 $onAction, AddonsRepository repo, Addon addon) {
        $onAction.invoke(AddonsSettingsPageKt.createAddonsPage(repo, addon.getId(), addon.getName()));
        return al7.a;
    }

    public static al7 hideUrlDialog(er4 urlFieldVisible) {
        setUrlFieldVisible(urlFieldVisible, false);
        return al7.a;
    }

    /**
     * Closes the dialog and clears any earlier message before the add starts, so an old message is
     * not left beside the new request.
     */
    public static al7 submitAddonUrl(AddonsRepository repo, er4 urlFieldVisible, String url) {
        setUrlFieldVisible(urlFieldVisible, false);
        repo.clearMessage();
        repo.addAddon(url);
        return al7.a;
    }

    /**
     * While an add is already running the dialog stays closed, so a second URL cannot be entered
     * until isAdding turns false.
     */
    public static al7 showUrlDialogIfIdle(bt6 isAdding, er4 urlFieldVisible) {
        if (!readIsAdding(isAdding)) {
            setUrlFieldVisible(urlFieldVisible, true);
        }
        return al7.a;
    }

    /**
     * The rows are built in a fixed order: the installed list or its empty hint, a usage hint, the
     * add row, an optional message, and a closing hint.
     */
    public static al7 addonsPageContent(mu1 trailing, bt6 isAdding, bt6 addons, sy1 onAction, AddonsRepository repo, er4 urlFieldVisible, bt6 addonMessage, hi0 $composer, int $changed) {
        int index = 0;
        if ($composer.C(($changed & 3) != 2, $changed & 1)) {
            if (ki0.j()) {
                ki0.m(1629195466, $changed, -1, "dev.example.openstrm.livetv.settings.ComposableSingletons$AddonsSettingsPageKt.lambda$820124159.<anonymous>.<anonymous> (AddonsSettingsPage.kt:42)");
            }
            SettingsComponentsKt.settingsSectionHeader("Installed addons", null, $composer, 6, 2);
            if (readAddons(addons).isEmpty()) {
                // Each branch calls U with its own key, and the single J call after the if
                // balances whichever one ran.
                $composer.U(-2063206306);
                SettingsComponentsKt.settingsHint("No addons installed yet. Add one by URL below.", null, 0, $composer, 6, 6);
            } else {
                $composer.U(-2065309160);
            }
            $composer.J();
            $composer.U(-2006213887);
            for (Object item : readAddons(addons)) {
                int nextIndex = index + 1;
                if (index < 0) {
                    c90.w();
                }
                Addon addon = (Addon) item;
                String title = addon.getName();
                String subtitle = AddonsSettingsPageKt.addonSubtitle(addon);
                wm4 modifier = wm4.a_4;
                // Only the first row carries the trailing modifier
                if (index == 0) {
                    modifier = ou1.a(modifier, trailing);
                }
                String key = addon.getId();
                td0 status = be0.d(-324494594, true,
                        (iz1) (given0, given1, given2) -> addonStatusIndicator(addon, (Boolean) given0, (hi0) given1, (Integer) given2), $composer,
                        54);
                // The click lambda is rebuilt only when onAction, repo or this addon changed, or
                // when nothing was stored yet. Otherwise the stored one is reused.
                boolean invalid$iv = $composer.T(onAction) | $composer.k(repo) | $composer.k(addon);
                Object onClick = $composer.f();
                if (invalid$iv || onClick == hi0.a_4.a()) {
                    onClick = (qy1) () -> openAddonPage(onAction, repo, addon);
                    $composer.K(onClick);
                }
                LiveSettingsSheetKt.SettingsItem(title, null, subtitle, null, null, status, modifier, key, (qy1) onClick, $composer, 196608, 26);
                index = nextIndex;
            }
            $composer.J();
            SettingsComponentsKt.settingsHint("Select an addon to enable it, change its URL or delete it.", null, 0, $composer, 6, 6);
            SettingsComponentsKt.settingsSectionHeader("Add an addon", null, $composer, 6, 2);
            // The label switches while an add is running, matching showUrlDialogIfIdle ignoring
            // clicks in that state.
            String addLabel = readIsAdding(isAdding) ? "Adding addon\u2026" : "Add addon by URL";
            // With no addons the add row takes the trailing modifier instead. Either way exactly
            // one row carries it.
            wm4 addModifier = readAddons(addons).isEmpty() ? ou1.a(wm4.a_4, trailing) : wm4.a_4;
            // Only isAdding is checked, because urlFieldVisible is remembered once by the page and
            // stays the same object.
            boolean addInvalid = $composer.T(isAdding);
            Object onAdd = $composer.f();
            if (addInvalid || onAdd == hi0.a_4.a()) {
                onAdd = (qy1) () -> showUrlDialogIfIdle(isAdding, urlFieldVisible);
                $composer.K(onAdd);
            }
            LiveSettingsSheetKt.SettingsItem(addLabel, null, null, null, null, null, addModifier, "@add", (qy1) onAdd, $composer, 12582912, 62);
            String message = readMessage(addonMessage);
            // A null message, or one for which nw6.h0 returns true, is treated as absent, and no
            // hint row is drawn for it.
            if (message == null || nw6.h0(message)) {
                message = null;
            }
            if (message == null) {
                $composer.U(-2062073443);
                $composer.J();
            } else {
                $composer.U(-2062073442);
                SettingsComponentsKt.settingsHint(message, null, 0, $composer, 0, 6);
                $composer.J();
            }
            SettingsComponentsKt.settingsHint("Addons add catalogs, metadata and stream links to Discover and title pages. Playback uses whatever sources a title offers, including your IPTV playlists.",
                    null, 6, $composer, 384, 2);
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            $composer.A();
        }
        return al7.a;
    }

    /**
     * Bits 6 track trailing and bits 48 track onAction. When ($changed & 147) equals 146 the body
     * is skipped and only A is called.
     */
    public static al7 addonsSettingsPage(mu1 trailing, sy1 onAction, hi0 $composer, int $changed) {
        if (($changed & 6) == 0) {
            $changed |= $composer.T(trailing) ? 4 : 2;
        }
        if (($changed & 48) == 0) {
            $changed |= $composer.k(onAction) ? 32 : 16;
        }
        if ($composer.C(($changed & 147) != 146, $changed & 1)) {
            if (ki0.j()) {
                ki0.m(820124159, $changed, -1, "dev.example.openstrm.livetv.settings.ComposableSingletons$AddonsSettingsPageKt.lambda$820124159.<anonymous> (AddonsSettingsPage.kt:35)");
            }
            $composer.e(1890788296);
            zs7 current = ka4.a.a($composer, ka4.c);
            // Without an owner, the message is passed to ob6.a and the method returns null before
            // drawing anything.
            if (current == null) {
                ob6.a("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner");
                return null;
            }
            b0.c factory$iv = v62.a(current, $composer, 0);
            $composer.e(1729797275);
            // Extras come from the owner when it is an androidx.lifecycle.f, otherwise cr0.b.c is
            // used.
            cr0 defaultExtras$iv = current instanceof androidx.lifecycle.f ? ((androidx.lifecycle.f) current).e() : cr0.b.c;
            ms7 viewModel$iv = qs7.b(AddonsRepository.class, current, null, factory$iv, defaultExtras$iv, $composer, 36936, 0);
            $composer.P();
            $composer.P();
            AddonsRepository repo = (AddonsRepository) viewModel$iv;
            bt6 addons = ms1.c(repo.getAddons(), null, null, null, $composer, 0, 7);
            bt6 isAdding = ms1.c(repo.getAdding(), null, null, null, $composer, 0, 7);
            bt6 addonMessage = ms1.c(repo.getMessage(), null, null, null, $composer, 0, 7);
            Object it$iv = $composer.f();
            hi0.a empty = hi0.a_4;
            if (it$iv == empty.a()) {
                // The dialog flag starts false and is stored only when the read returns the empty
                // marker, so it persists across recompositions.
                it$iv = wo6.j(Boolean.FALSE, null, 2, null);
                $composer.K(it$iv);
            }
            er4 urlFieldVisible = (er4) it$iv;
            LiveSettingsSheetKt.SettingsPageColumn(be0.d(1629195466, true,
                    (gz1) (given0, given1) -> addonsPageContent(trailing, isAdding, addons, onAction, repo, urlFieldVisible, addonMessage, (hi0) given0, (Integer) given1), $composer, 54),
                    $composer, 6);
            // The dialog is drawn after the page column while the flag is true. It opens with an
            // empty field and shows an example manifest URL.
            if (isUrlFieldVisible(urlFieldVisible)) {
                $composer.U(-1748219146);
                Object it$iv2 = $composer.f();
                if (it$iv2 == empty.a()) {
                    // The cancel lambda depends only on the remembered flag, so it is created once
                    // and never rebuilt.
                    it$iv2 = (qy1) () -> hideUrlDialog(urlFieldVisible);
                    $composer.K(it$iv2);
                }
                qy1 onCancel = (qy1) it$iv2;
                // The submit lambda is rebuilt when repo changes, so it always adds the URL to the
                // current repository.
                boolean invalid$iv = $composer.k(repo);
                Object it$iv3 = $composer.f();
                if (invalid$iv || it$iv3 == empty.a()) {
                    it$iv3 = (sy1) url -> submitAddonUrl(repo, urlFieldVisible, (String) url);
                    $composer.K(it$iv3);
                }
                SettingsComponentsKt.settingsTextInputDialog("Add addon by URL", "", "https://addon.example.com/manifest.json", "Add", onCancel, (sy1) it$iv3, false, null, false, $composer, 28086, 448);
            } else {
                $composer.U(-1751803645);
            }
            $composer.J();
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            $composer.A();
        }
        return al7.a;
    }

    public static final List readAddons(bt6 stateReader) {
        return (List) stateReader.getValue();
    }

    /**
     * Unboxing the Boolean throws NullPointerException if the state holds null, and
     * isUrlFieldVisible behaves the same way.
     */
    public static final boolean readIsAdding(bt6 stateReader) {
        return (Boolean) stateReader.getValue();
    }

    public static final String readMessage(bt6 stateReader) {
        return (String) stateReader.getValue();
    }

    public static final boolean isUrlFieldVisible(er4 mutableState) {
        return (Boolean) mutableState.getValue();
    }

    public static final void setUrlFieldVisible(er4 mutableState, boolean z) {
        mutableState.setValue(z);
    }

    public final jz1 getLambda$820124159() {
        return lambda$820124159;
    }
}
