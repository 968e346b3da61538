/*
 * Removes filter labels from the start and end of titles. stripLabels first checks lowercased
 * copies to see whether any label occurs in the title at all, and only then applies the per-label
 * regex sets from buildPatterns in repeated passes. buildPatterns and lowerCaseAll each cache
 * their last input list and result in static volatile fields, checked and updated while holding
 * the class lock, so a call with an equal label list reuses the earlier result. splitCommas
 * produces label lists ordered longest first, so a longer label is tried before a shorter one it
 * contains.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public final class TextPrefixStripper {
   public static final int MAX_DEPTH;
   public static final TextPrefixStripper instance = new TextPrefixStripper();
   public static volatile List<TextPrefixStripper.PatternSet> lastPatterns = CollectionsKt.emptyList();
   public static volatile List<String> lastPatternInput = CollectionsKt.emptyList();
   public static volatile List<String> lastLowerResult = CollectionsKt.emptyList();
   public static volatile List<String> lastLowerInput = CollectionsKt.emptyList();

   /**
    * Both arguments must be non-null; the getClass calls throw NullPointerException otherwise.
    */
   public final String stripLabels(String itemTitle, List<String> filterLabels) {
      itemTitle.getClass();
      filterLabels.getClass();

      // An empty label list returns the title as given, without the trim pass applied on the
      // other paths.
      if (filterLabels.isEmpty()) {
         return itemTitle;
      } else {
         String lowerTitle = itemTitle.toLowerCase(Locale.ROOT);
         lowerTitle.getClass();
         List<String> lowerFilters = this.lowerCaseAll(filterLabels);
         boolean noFilters = lowerFilters == null || lowerFilters.isEmpty();
         if (!noFilters) {
            Iterator<String> filterIterator = lowerFilters.iterator();

            while(filterIterator.hasNext()) {
               String lowerFilter = filterIterator.next();
               // A plain substring test on lowercased text, so it ignores case and only decides
               // whether stripping is tried; the patterns below decide what is removed.
               if(StringsKt.contains(lowerTitle, lowerFilter, false)) {
                  // The patterns come from the original labels; IGNORE_CASE makes their case
                  // irrelevant.
                  List<TextPrefixStripper.PatternSet> patterns = this.buildPatterns(filterLabels);
                  String stripped = StringsKt.trim((CharSequence) itemTitle).toString();
                  boolean changed = true;

                  // Repeat at most six passes while some pattern still shortens the title.
                  for(int pass = 0; changed && pass++ < 6; ) {
                      changed = false;
                      for (TextPrefixStripper.PatternSet ps : patterns) {
                          String before = stripped;
                          stripped = StringsKt.trim((CharSequence) ps.getPrefixPattern().replace(stripped, "")).toString();
                          // A strip is kept only if it changed the text and isBlank is false for
                          // the result; otherwise the previous text is restored.
                          if (!Intrinsics.areEqual(stripped, before) && !StringsKt.isBlank(stripped)) {
                              changed = true;
                          } else {
                              stripped = before;
                          }

                          // The trailing strip runs only when this pattern finds the label at the
                          // end after a separator, a bracket or the start of the text; for "Sport
                          // UHD" with label HD the preceding U fails the check, so UHD is not cut
                          // to U.
                          if (ps.getSeparatorPattern().containsMatchIn(stripped)) {
                              before = stripped;
                              stripped = StringsKt.trim((CharSequence) ps.getTrailingPattern().replace(stripped, "")).toString();
                              if (Intrinsics.areEqual(stripped, before) || StringsKt.isBlank(stripped)) {
                                  stripped = before;
                              } else {
                                  changed = true;
                              }
                          }
                      }
                  }

                  return stripped;
               }
            }
         }

         // Reached when no label occurs anywhere in the title.
         return StringsKt.trim((CharSequence) itemTitle).toString();
      }
   }

   public final List<TextPrefixStripper.PatternSet> buildPatterns(List<String> filterLabels) {
      synchronized (TextPrefixStripper.class) {
      // Intrinsics.areEqual uses List equality, so a different list holding the same labels in the
      // same order also hits the cache.
      if (Intrinsics.areEqual(filterLabels, lastPatternInput)) {
         return lastPatterns;
      } else {
         List<TextPrefixStripper.PatternSet> patterns = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(filterLabels, 10));

         for (String label : filterLabels) {
            String escaped = Regex.Companion.escape(label);
            // An empty label counts as plain, since the loop finds no non-letter.
            boolean isPlainWord = true;

            for(int index = 0; index < label.length(); ++index) {
               char current = label.charAt(index);
               if (!Character.isLetter(current)) {
                  isPlainWord = false;
                  break;
               }
            }

            // Labels made only of letters must be bracketed or followed by a separator to match as a prefix.
            Regex prefixPattern;
            if (isPlainWord) {
               // For label News this removes "[News] " or "News: " but leaves "Newsroom", because
               // the letter r is neither a closing bracket nor a separator.
               prefixPattern = new Regex("^(?:[\\[(|]" + escaped + "[\\])|]|" + escaped + "\\s*[:|\\-\u2013\u2014/.\u2022*]+)\\s*", RegexOption.IGNORE_CASE);
            } else {
               // Brackets and separators are optional here, so label 4K turns "4K Movies" into
               // Movies.
               prefixPattern = new Regex("^[\\[(|]?" + escaped + "[\\])|]?[\\s:|\\-\u2013\u2014/.\u2022*]*", RegexOption.IGNORE_CASE);
            }

            // The constructor order is prefix, trailing, separator; the last two both anchor the
            // label at the end of the text.
            patterns.add(new TextPrefixStripper.PatternSet(prefixPattern, new Regex("[\\s:|\\-\u2013\u2014/.\u2022*]*[\\[(|]?" + escaped + "[\\])|]?$", RegexOption.IGNORE_CASE), new Regex("(^|[\\s:|\\-\u2013\u2014/.\u2022*\\[(])[\\[(|]?" + escaped + "[\\])|]?$", RegexOption.IGNORE_CASE)));
         }

         // Both fields are written inside the lock, so a caller holding it never sees a result
         // paired with a different input.
         lastPatterns = patterns;
         lastPatternInput = filterLabels;
         return patterns;
      }
      }
   }

   /**
    * Returns a list of the same size with each string lowercased in Locale.ROOT, cached in the
    * same way as buildPatterns.
    */
   public final List<String> lowerCaseAll(List<String> in) {
      synchronized (TextPrefixStripper.class) {
      if (Intrinsics.areEqual(in, lastLowerInput)) {
         return lastLowerResult;
      } else {
         List<String> out = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(in, 10));
         Iterator<String> inputIterator = in.iterator();

         while(inputIterator.hasNext()) {
            out.add(inputIterator.next().toLowerCase(Locale.ROOT));
         }

         lastLowerResult = out;
         lastLowerInput = in;
         return out;
      }
      }
   }

   /**
    * Example: " HD, 4K,,HD , FHD" splits and trims to HD, 4K, an empty entry, HD and FHD; the
    * empty entry and the repeat are dropped, and the rest sorts to FHD, HD, 4K, since a stable
    * sort keeps equal lengths in input order.
    */
   public final List<String> splitCommas(String input) {
      input.getClass();
      Iterable<String> parts = StringsKt.split(input, new char[]{','}, false, 0);
      Collection<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));

      for(String part : parts) {
         trimmed.add(StringsKt.trim((CharSequence) part).toString());
      }

      Collection<String> nonEmpty = new ArrayList<>();

      for (String element : trimmed) {
         if (element.length() > 0) {
            nonEmpty.add(element);
         }
      }

      return CollectionsKt.sortedWith(CollectionsKt.distinct(nonEmpty), new LengthDescendingComparator());
   }

   static {
      MAX_DEPTH = 8;
   }

   /**
    * One set per label, built by buildPatterns and read by stripLabels.
    */
   public static final class PatternSet {
      public final Regex prefixPattern;
      public final Regex trailingPattern;
      public final Regex separatorPattern;

      public PatternSet(Regex prefixPattern, Regex trailingPattern, Regex separatorPattern) {
         prefixPattern.getClass();
         trailingPattern.getClass();
         separatorPattern.getClass();

         this.prefixPattern = prefixPattern;
         this.trailingPattern = trailingPattern;
         this.separatorPattern = separatorPattern;
      }

      public final Regex getPrefixPattern() {
         return this.prefixPattern;
      }

      public final Regex getTrailingPattern() {
         return this.trailingPattern;
      }

      public final Regex getSeparatorPattern() {
         return this.separatorPattern;
      }
   }
}
