/*
 * Turns a plain string into the CharSequence handed to text layout. Optional emoji processing runs
 * first. Then, only if the style or arguments call for span work, the text is made Spannable and
 * spans are applied in a fixed order: underline marker, line height, text indent, span styles,
 * paragraph spans and placeholders. Otherwise the text, emoji-processed or not, is returned as is.
 */
package unnamed;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import java.util.List;

public abstract class TextBuilder {
    /**
     * A CharacterStyle whose updateDrawState changes nothing; it is attached only when the
     * underline decoration is set.
     */
    public static final CharacterStyle NO_OP_STYLE = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint textPaint) {
        }
    };

    public static final CharSequence buildAnnotatedText(String text, float fontSize, TextStyle textStyle, List spanStyles, List placeholders, Density density, Function4 fontFamilyResolver, boolean emojiDetectionEnabled) {
        CharSequence str;
        if (emojiDetectionEnabled && androidx.emoji2.text.c.k()) {
            PlatformTextStyle paragraphStyle = textStyle.getPlatformStyle();
            EmojiMatch textDirection = null;
            PlatformParagraphStyle paragraphInfo = paragraphStyle != null ? paragraphStyle.getParagraphStyle() : null;
            if (paragraphInfo != null) {
                textDirection = EmojiMatch.box(paragraphInfo.getEmojiSupportMatch());
            }
            int emojiCompatMetadataVersion = EmojiMatch.Companion.getAll();
            // The last argument is 0 when the paragraph style sets no emoji match value; otherwise
            // it is 1 when EmojiMatch.matches accepts that value against getAll(), and 0 when it
            // does not.
            str = androidx.emoji2.text.c.c().u(text, 0, text.length(), Integer.MAX_VALUE, textDirection == null ? 0 : EmojiMatch.matches(textDirection.getValue(), emojiCompatMetadataVersion) ? 1 : 0);
        } else {
            str = text;
        }
        // The span pass is skipped only when there are no span styles and no placeholders, the
        // indent equals TextIndent None, and the line height raw type is 0; any one of these
        // differing forces it.
        if ((spanStyles.isEmpty() && placeholders.isEmpty() && Equality.areEqual(textStyle.getTextIndent(), TextIndent.Companion.getNone()) && TextUnit.rawType(textStyle.getLineHeight()) == 0) ? false : true) {
            // Reuses the text when it is already Spannable, so spans land on the emoji-processed
            // object instead of a copy.
            Spannable spannableString = str instanceof Spannable ? (Spannable) str : new SpannableString(str);
            if (Equality.areEqual(textStyle.getTextDecoration(), TextDecoration.Companion.getUnderline())) {
                SpanUtils.setSpan(spannableString, NO_OP_STYLE, 0, text.length());
            }
            // hasEmojiFlag returns the paragraph style's includeFontPadding; when that is true and
            // no line height style is given, the overload without a style is used, otherwise the
            // given style or LineHeightStyle default.
            if (hasEmojiFlag(textStyle) && textStyle.getLineHeightStyle() == null) {
                SpanUtils.setLineHeight(spannableString, textStyle.getLineHeight(), fontSize, density);
            } else {
                LineHeightStyle fontFamily = textStyle.getLineHeightStyle();
                if (fontFamily == null) {
                    fontFamily = LineHeightStyle.Companion.getDefault();
                }
                SpanUtils.setLineHeight(spannableString, textStyle.getLineHeight(), fontSize, density, fontFamily);
            }
            SpanUtils.setTextIndent(spannableString, textStyle.getTextIndent(), fontSize, density);
            SpanUtils.setSpanStyles(spannableString, textStyle, spanStyles, density, fontFamilyResolver);
            SpanUtils.setParagraphSpans(spannableString, spanStyles, fontSize, density, textStyle.getTextIndent());
            PlaceholderSpans.setPlaceholders(spannableString, placeholders, density);
            return spannableString;
        } else {
            return str;
        }
    }

    /**
     * Returns false when there is no platform style or it has no paragraph style.
     */
    public static final boolean hasEmojiFlag(TextStyle textStyle) {
        PlatformParagraphStyle paragraphInfo;
        PlatformTextStyle paragraphStyle = textStyle.getPlatformStyle();
        if (paragraphStyle != null && (paragraphInfo = paragraphStyle.getParagraphStyle()) != null) {
            return paragraphInfo.getIncludeFontPadding();
        }
        return false;
    }
}
