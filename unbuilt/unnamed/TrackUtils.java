/*
 * Builds a SelectionState from a timeline and a packed range, and checks whether a selection
 * covers a range exactly with no text in any spec; markIfNamed is the per-spec callback for that
 * check.
 */
package unnamed;

public abstract class TrackUtils {
    public static Unit markIfNamed(MutableFlag mutableFlag, FormatSpec formatSpec) {
        if (formatSpec.getText().length() > 0) {
            mutableFlag.value = false;
        }
        return Unit.INSTANCE;
    }

    public static final TrackSelection createTrackSelection(Timeline timeline, int startOffset, int endOffset, int previousOffset, long range, boolean noRange, boolean isStartHandle) {
        // With noRange the RangeCheck is null; otherwise each anchor pairs TrackFormat.resolve of
        // one end of the range with that end's offset, and TimeUtils.isReversed sets the crossed
        // flag.
        return new SelectionState(isStartHandle, 1, 1, noRange ? null : new RangeCheck(new RangeCheck.Anchor(TrackFormat.resolve(timeline, TimeUtils.start(range)), TimeUtils.start(range), 1L), new RangeCheck.Anchor(TrackFormat.resolve(timeline, TimeUtils.end(range)), TimeUtils.end(range), 1L), TimeUtils.isReversed(range)), new FormatSpec(1L, 1, startOffset, endOffset, previousOffset, timeline));
    }

    public static final boolean isWithinBounds(RangeCheck rangeCheck, TrackSelection trackSelection) {
        // A missing range or a missing selection counts as within bounds.
        if (rangeCheck == null) {
            return true;
        }
        if (trackSelection == null) {
            return true;
        }
        if (rangeCheck.getStart().getId() == rangeCheck.getEnd().getId()) {
            return rangeCheck.getStart().getOffset() == rangeCheck.getEnd().getOffset();
        }
        // For a crossed range the start must sit at offset 0 and the current spec length must
        // equal the end offset; otherwise the roles swap. Example: uncrossed, start offset 5, end
        // offset 0 and spec length 5 pass on to the text check.
        if ((rangeCheck.isCrossed() ? rangeCheck.getStart() : rangeCheck.getEnd()).getOffset() != 0 || trackSelection.getCurrentSpec().getLength() != (rangeCheck.isCrossed() ? rangeCheck.getEnd() : rangeCheck.getStart()).getOffset()) {
            return false;
        }
        MutableFlag mutableFlag = new MutableFlag();
        mutableFlag.value = true;
        // Any spec with non-empty text clears the flag.
        trackSelection.forEachSpec(formatSpec -> markIfNamed(mutableFlag, (FormatSpec) formatSpec));
        return mutableFlag.value;
    }
}
