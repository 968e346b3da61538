package unnamed;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Video scaling is done via View.scaleX/scaleY on the video's content frame
 * (or on the video surface, or on the PlayerView itself when neither is found),
 * never by changing LayoutParams.
 */
public abstract class VideoScaling {

    /**
     * Apply a scale mode to the content frame of a PlayerView.
     * Uses View.scaleX/scaleY and never changes LayoutParams.
     */
    public static void scaleVideo(PlayerView pv, AspectMode mode) {
        // The scale target is the content frame if found, else the video surface, else the
        // PlayerView itself.
        View frame = pv.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        View surfaceHolder = findVideoSurface(pv);
        View target = frame != null ? frame : (surfaceHolder != null ? surfaceHolder : pv);

        // This is 0 when the PlayerView is not laid out yet, and computeScale then returns 1x.
        float viewAr = computeAspectRatio(pv.getWidth(), pv.getHeight());
        Float videoAr = getVideoAspectRatio(pv);

        // Reset transform before applying
        resetTransform(pv);
        // The frame and the surface are both reset, not just the target. Scale left by an earlier
        // call on a different target would otherwise stay. Pivots also go back to the centre.
        if (frame != null) resetTransform(frame);
        if (surfaceHolder != null) resetTransform(surfaceHolder);

        // Apply scale to the video frame
        applyScale(target, mode, viewAr, videoAr);

        // Center content after scaling
        centerView(pv, target);
    }

    /**
     * Register layout change listeners on PlayerView, its content frame and its video surface.
     */
    public static Function0<Unit> addLayoutListeners(
            PlayerView pv,
            android.view.View.OnLayoutChangeListener listener
    ) {
        // A set, so a view found both as frame and as surface gets the listener only once. The
        // remover detaches from exactly these views, even if the hierarchy changes later.
        java.util.LinkedHashSet<View> views = new java.util.LinkedHashSet<>();
        views.add(pv);
        View frame = pv.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        if (frame != null) views.add(frame);
        View surface = findVideoSurface(pv);
        if (surface != null) views.add(surface);

        for (View v : views) {
            v.addOnLayoutChangeListener(listener);
        }

        return () -> {
            for (View v : views) {
                v.removeOnLayoutChangeListener(listener);
            }
            return Unit.INSTANCE;
        };
    }

    public static View findVideoSurface(PlayerView pv) {
        return findVideoView(pv);
    }

    /**
     * Depth-first search in child order. The first SurfaceView or TextureView wins, including the
     * view itself.
     */
    public static View findVideoView(View view) {
        if (view instanceof SurfaceView || view instanceof TextureView) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findVideoView(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    public static void applyScale(View target, AspectMode mode, float viewAr, Float videoAr) {
        ScaleFactors scale = computeScale(mode, viewAr, videoAr);
        target.setScaleX(scale.getScaleX());
        target.setScaleY(scale.getScaleY());
    }

    public static void resetTransform(View v) {
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setTranslationX(0f);
        v.setTranslationY(0f);
        // An unmeasured side keeps its current pivot.
        if (v.getWidth() > 0) v.setPivotX(v.getWidth() / 2f);
        if (v.getHeight() > 0) v.setPivotY(v.getHeight() / 2f);
    }

    public static void centerView(PlayerView pv, View target) {
        // Nothing is translated when the target is the PlayerView or either view has no size yet.
        if (target == pv || pv.getWidth() <= 0 || pv.getHeight() <= 0) return;
        if (target.getWidth() <= 0 || target.getHeight() <= 0) return;
        Rect out = new Rect(0, 0, target.getWidth(), target.getHeight());
        pv.offsetDescendantRectToMyCoords(target, out);
        float centerX = pv.getWidth() / 2f;
        float centerY = pv.getHeight() / 2f;
        float viewCenterX = out.left + out.width() / 2f;
        float viewCenterY = out.top + out.height() / 2f;
        // Example: PlayerView 1920 wide, target at left 100 and 1600 wide. The target's centre is
        // 900, so translationX is 960 - 900 = 60.
        target.setTranslationX(centerX - viewCenterX);
        target.setTranslationY(centerY - viewCenterY);
    }

    /**
     * Extract video aspect ratio accounting for pixel aspect ratio.
     */
    public static Float getVideoAspectRatio(PlayerView pv) {
        Player player = pv.getPlayer();
        VideoSize size = player != null ? player.getVideoSize() : null;
        // Null when there is no player or the height is not positive. Example: 720x576 with pixel ratio 16/15
        // gives about 1.333.
        if (size != null && size.height > 0) {
            float par = size.pixelWidthHeightRatio;
            return (float) (size.width * par) / size.height;
        }
        return null;
    }

    /**
     * Compute aspect ratio safely from view dimensions.
     */
    public static float computeAspectRatio(int w, int h) {
        // 0 marks "unknown", which computeScale treats as no scaling.
        if (w > 0 && h > 0) return (float) w / h;
        return 0f;
    }

    /**
     * Compute scale factors for a given scale mode.
     */
    public static ScaleFactors computeScale(AspectMode mode, float viewAr, Float videoAr) {
        // With an unknown view ratio every mode falls back to 1x.
        if (viewAr <= 0f) return new ScaleFactors(1f, 1f);

        switch (mode) {
            case FULL_SCREEN: {
                // Fill screen, crop excess content
                Float va = videoAr != null && videoAr > 0 ? videoAr : null;
                if (va == null) return new ScaleFactors(1f, 1f);
                // Both axes get the same factor, so the result crops. Example: video 2.35 in a
                // 1.778 view gives 1.32 on both axes.
                if (va > viewAr)
                    return new ScaleFactors(va / viewAr, va / viewAr);
                else
                    return new ScaleFactors(viewAr / va, viewAr / va);
            }
            case STRETCH: {
                // Stretch width/height independently to fill view
                Float va = videoAr != null && videoAr > 0 ? videoAr : null;
                if (va == null) return new ScaleFactors(1f, 1f);
                // Only one axis changes. Example: video 2.35 in a 1.778 view gives scaleY 1.32 and
                // scaleX 1.
                if (va > viewAr) {
                    // Video wider than screen: scale up height
                    return new ScaleFactors(1f, va / viewAr);
                } else {
                    // Video taller than screen: scale up width
                    return new ScaleFactors(viewAr / va, 1f);
                }
            }
            case VERTICAL_STRETCH: {
                Float va = videoAr != null && videoAr > 0 ? videoAr : null;
                if (va == null) return new ScaleFactors(1f, 1f);
                // Acts only when the video is wider than the view; otherwise 1x.
                if (va > viewAr) {
                    // Fit vertically by scaling - exactly fill height
                    float s = va / viewAr;
                    return new ScaleFactors(s, s);
                }
                return new ScaleFactors(1f, 1f);
            }
            case HORIZONTAL_STRETCH: {
                Float va = videoAr != null && videoAr > 0 ? videoAr : null;
                if (va == null) return new ScaleFactors(1f, 1f);
                // Acts only when the video is narrower than the view. Example: 4:3 video in a 16:9
                // view gives 1.778 / 1.333 = 1.333.
                if (va < viewAr) {
                    float s = viewAr / va;
                    return new ScaleFactors(s, s);
                }
                return new ScaleFactors(1f, 1f);
            }
            case ORIGINAL:
                return new ScaleFactors(1f, 1f);
            // Fixed zoom factors that ignore both aspect ratios.
            case SLIGHT_ZOOM:
                return new ScaleFactors(1.15f, 1.15f);
            case CINEMA_ZOOM:
                return new ScaleFactors(1.33f, 1.33f);
            default:
                // Modes not listed above are unreachable.
                throw new NoWhenBranchMatchedException();
        }
    }
}
