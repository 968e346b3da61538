package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public abstract class DrawableTints {
    /**
     * Tint calls go straight to the given drawable, which is the same instance that wrap returns.
     */
    public static void setTintList(Drawable drawable, ColorStateList colorStateList) {
        drawable.setTintList(colorStateList);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        drawable.setTintMode(mode);
    }

    // Tinting works on the drawable directly, so it is returned unwrapped
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }
}
