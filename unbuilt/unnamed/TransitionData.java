/*
 * Immutable value holding a transition's fade, size-change and scale effects, a hold flag and a
 * map of further effects. Slide and veil can be passed to both constructors, but their getters
 * always return null and toString prints them as null. The masked constructor fills in defaults
 * for omitted arguments and then delegates to the full constructor.
 */
package unnamed;

import java.util.Map;

public final class TransitionData {
    public final FadeEffect fade;
    public final ChangeSizeEffect changeSize;
    public final ScaleEffect scale;
    public final boolean hold;
    public final Map effectsMap;

    public TransitionData(
        FadeEffect fade,
        SlideEffect slide,
        ChangeSizeEffect changeSize,
        ScaleEffect scale,
        VeilEffect veil,
        boolean hold,
        Map effectsMap,
        int mask,
        ConstructorMarker marker
    ) {
        // Each mask bit replaces one argument: 1 nulls fade, 2 slide, 4 changeSize, 8 scale and 16
        // veil, while 32 sets hold to false and 64 sets an empty map. Example: mask 96 keeps the
        // passed effects and gives hold false with an empty effectsMap.
        this(
            (mask & 1) != 0 ? null : fade,
            (mask & 2) != 0 ? null : slide,
            (mask & 4) != 0 ? null : changeSize,
            (mask & 8) != 0 ? null : scale,
            (mask & 16) != 0 ? null : veil,
            (mask & 32) != 0 ? false : hold,
            (mask & 64) != 0 ? MapDefaults.emptyMap() : effectsMap
        );
    }

    // Slide and veil are accepted but never stored
    public TransitionData(FadeEffect fade, SlideEffect slide, ChangeSizeEffect changeSize, ScaleEffect scale, VeilEffect veil, boolean hold, Map effectsMap) {
        this.fade = fade;
        this.changeSize = changeSize;
        this.scale = scale;
        this.hold = hold;
        // hashCode calls effectsMap.hashCode() without a null check, so effectsMap must be
        // non-null for hashing to work.
        this.effectsMap = effectsMap;
    }

    public final ChangeSizeEffect getChangeSize() {
        return this.changeSize;
    }

    public final Map getEffectsMap() {
        return this.effectsMap;
    }

    public final FadeEffect getFade() {
        return this.fade;
    }

    public final boolean getHold() {
        return this.hold;
    }

    public final ScaleEffect getScale() {
        return this.scale;
    }

    public final SlideEffect getSlide() {
        return null;
    }

    public final VeilEffect getVeil() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Since the class is final, this instanceof check matches only TransitionData.
        if (!(other instanceof TransitionData)) {
            return false;
        }
        TransitionData data = (TransitionData) other;
        if (!Equality.areEqual(this.fade, data.fade)) {
            return false;
        }
        if (!Equality.areEqual(null, null)) {
            return false;
        }
        if (!Equality.areEqual(this.changeSize, data.changeSize)) {
            return false;
        }
        if (!Equality.areEqual(this.scale, data.scale)) {
            return false;
        }
        if (!Equality.areEqual(null, null)) {
            return false;
        }
        if (this.hold != data.hold) {
            return false;
        }
        if (!Equality.areEqual(this.effectsMap, data.effectsMap)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        FadeEffect fade = this.fade;
        // Folds seven slots with the multiplier 31. The slide and veil slots add 0, so the hash
        // depends only on the five stored fields.
        int hashCode = (((fade == null ? 0 : fade.hashCode()) * 31) + 0) * 31;
        ChangeSizeEffect changeSize = this.changeSize;
        int hashCode2 = (hashCode + (changeSize == null ? 0 : changeSize.hashCode())) * 31;
        ScaleEffect scale = this.scale;
        return ((((hashCode2 + (scale != null ? scale.hashCode() : 0)) * 31) + 0) * 31 + Boolean.hashCode(this.hold)) * 31 + this.effectsMap.hashCode();
    }

    @Override
    public String toString() {
        FadeEffect fade = this.fade;
        ChangeSizeEffect changeSize = this.changeSize;
        ScaleEffect scale = this.scale;
        boolean z = this.hold;
        Map map = this.effectsMap;
        // Prints slide and veil as literal nulls, matching what their getters return.
        return "TransitionData(fade=" + fade + ", slide=null, changeSize=" + changeSize + ", scale=" + scale + ", veil=null, hold=" + z + ", effectsMap=" + map + ")";
    }
}
