/*
 * Chooses an ImageDrawer by the runtime type of an ImageHandle: bitmap handles go to BitmapDrawers
 * with the given quality, drawable handles to a DrawableDrawer, any other handle to
 * GenericImageDrawer.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;

public abstract class DrawableFactory {
   public static final ImageDrawer createDrawer(ImageHandle image, Context context, int quality)
{
    if (image instanceof BitmapHandle) {
        return BitmapDrawers.create$default(Bitmaps.wrap(((BitmapHandle) image).getBitmap()), 0L, 0L, quality, 6, null);
    }
    if (image instanceof DrawableHandle) {
        // mutate gives this drawer its own drawable state, so changing it leaves other users of
        // the same drawable alone.
        return new DrawableDrawer(ImageDrawables.toDrawable(image, context.getResources()).mutate());
    }
    return new GenericImageDrawer(image);
}

   public static ImageDrawer createDrawer$default(ImageHandle image, Context context, int quality, int mask, Object marker)
{
    // Bit 2 of the mask marks the quality argument as omitted
    return createDrawer(image, context, (mask & 2) != 0 ? QualityLevel.SHARED.getDefault() : quality);
}

   public static final Canvas toCanvas(d20 canvas)
{
    return qa.d(canvas);
}
}
