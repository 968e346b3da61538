/*
 * rememberTextFieldOverscrollEffect calls ki0.m and ki0.l only while ki0.j() returns true and then
 * returns null; b passes its five arguments unchanged to f67.d.
 */
package unnamed;

public abstract class TextFieldScrollKt {
    public static final c65 rememberTextFieldOverscrollEffect(hi0 composer, int changed) {
        if (ki0.j()) {
            ki0.m(-73012098, changed, -1,
                    "androidx.compose.foundation.text.rememberTextFieldOverscrollEffect (TextFieldScroll.android.kt:37)");
        }
        if (ki0.j()) {
            ki0.l();
        }
        return null;
    }

    public static final wm4 b(wm4 modifier, l67 scrollState, z77 fieldValue, ut7 visualTransform, qy1 layoutProvider) {
        return f67.d(modifier, scrollState, fieldValue, visualTransform, layoutProvider);
    }
}
