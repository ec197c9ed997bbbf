/*
 * Turns a small inline markup into an Android Spannable. Paired markers (double asterisks, double
 * slashes, double underscores, double tildes, backticks, and brace forms for colour, background
 * colour and font) are cut from the text, and the text between them gets the matching span.
 * attributedStringFromMush seeds a SpannableStringBuilder with the raw text. parse describes each
 * markup kind as a regex plus per-group replacement and attribute tables, and applyParser runs one
 * kind at a time over a snapshot of the builder while editing the builder in place. Each pass sees
 * the output of the passes before it, so pass order decides which pattern claims overlapping
 * syntax.
 */
package org.vp.android.apps.search.listingsearch.helpers;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vp.android.apps.search.common.helpers.ColorHelper;

public class MushParser {
    /**
     * Says what a capture group turns into. NONE groups get no handling of their own and vanish
     * when the match is replaced. STRING only strips the markup, and the other kinds also attach
     * spans to the kept text.
     */
    private enum AttributeReplacement {
        BOLD, ITALICS, UNDERLINE, STRIKETHROUGH, MONOSPACE, COLOR, BACKGROUNDCOLOR,
        FONT, STRING, NONE
    }

    private final static String _TAG = MushParser.class.getName();

    private final static String _REGEX = "regex";
    private final static String _REPLACE = "replace";
    private final static String _ATTRIBUTES = "attributes";

    private final static int _LOCATION = 0;
    private final static int _LENGTH = 0;

    /**
     * Raw markup as passed in; parsing reads only working, so changing this after the factory call
     * does not change the result.
     */
    public String mush;

    /**
     * Builder edited in place, pass after pass: markers are cut out and spans added, and this same
     * object is what the caller receives.
     */
    private SpannableStringBuilder working;

    /**
     * Each call builds a fresh parser, so no state is shared between calls. Example: "a **bc**"
     * yields "a bc" with bold on "bc".
     */
    public static Spannable attributedStringFromMush(final String mush) {
        MushParser parser = new MushParser();
        parser.mush = mush;
        parser.working = new SpannableStringBuilder(mush);

        parser.parse();

        return parser.attributedString();
    }

    private void parse() {
        // Each map holds a regex, a replacement table and an attribute table, indexed by capture
        // group number minus one. An Integer replacement names the substrs slot whose text
        // survives, and a String entry means that group is erased.
        Map<String, Object> boldParser = new HashMap<>();
        boldParser.put(_REGEX, "(\\*{2})(.+?)(\\*{2})");
        boldParser.put(_REPLACE, new Object[]{"", 1, ""});
        boldParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.BOLD, AttributeReplacement.NONE});

        Map<String, Object> italicParser = new HashMap<>();
        italicParser.put(_REGEX, "(/{2})(.+?)(/{2})");
        italicParser.put(_REPLACE, new Object[]{"", 1, ""});
        italicParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.ITALICS, AttributeReplacement.NONE});

        Map<String, Object> underlineParser = new HashMap<>();
        underlineParser.put(_REGEX, "(_{2})(.+?)(_{2})");
        underlineParser.put(_REPLACE, new Object[]{"", 1, ""});
        underlineParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.UNDERLINE, AttributeReplacement.NONE});

        Map<String, Object> strikethroughParser = new HashMap<>();
        strikethroughParser.put(_REGEX, "(~{2})(.+?)(~{2})");
        strikethroughParser.put(_REPLACE, new Object[]{"", 1, ""});
        strikethroughParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.STRIKETHROUGH, AttributeReplacement.NONE});

        Map<String, Object> monospaceParser = new HashMap<>();
        monospaceParser.put(_REGEX, "(`)(.+?)(`)");
        monospaceParser.put(_REPLACE, new Object[]{"", 1, ""});
        monospaceParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.MONOSPACE, AttributeReplacement.NONE});

        Map<String, Object> colourParser = new HashMap<>();
        // Group 2 is the colour token, read later as substrs[1], and group 4 is the visible text,
        // so "{c|red}" becomes "red" with a foreground span.
        colourParser.put(_REGEX, "(\\{)(.+?)(\\|)(.+?)(\\})");
        colourParser.put(_REPLACE, new Object[]{"", "", "", 3, ""});
        colourParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.COLOR, AttributeReplacement.NONE});

        Map<String, Object> bgColourParser = new HashMap<>();
        // Same shape with a "{bg" opener; the plain colour pattern would also match this text,
        // treating "bg..." as the colour token, so this pass must run before it.
        bgColourParser.put(_REGEX, "(\\{bg)(.+?)(\\|)(.+?)(\\})");
        bgColourParser.put(_REPLACE, new Object[]{"", "", "", 3, ""});
        bgColourParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.BACKGROUNDCOLOR, AttributeReplacement.NONE});

        Map<String, Object> kerningParser = new HashMap<>();
        kerningParser.put(_REGEX, "(\\*{2})(.+?)(\\*{2})");
        kerningParser.put(_REPLACE, new Object[]{"", "", "", 3, ""});
        kerningParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.STRING, AttributeReplacement.NONE});

        Map<String, Object> fontParser = new HashMap<>();
        // Group 2 is a font spec such as "Name-Bold,14" and group 4 is the text it styles.
        fontParser.put(_REGEX, "(\\{font:)(.+?)(\\|)(.+?)(\\})");
        fontParser.put(_REPLACE, new Object[]{"", "", "", 3, ""});
        fontParser.put(_ATTRIBUTES, new AttributeReplacement[]{AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.NONE, AttributeReplacement.FONT, AttributeReplacement.NONE});

        int nudge = 0;

        // Font and background forms go before the plain colour pass, whose "{...|...}" pattern
        // would otherwise consume them. Each pass rescans the text left by the one before.
        nudge = applyParser(fontParser, nudge);
        // SpannableStringBuilder moves existing spans when text is replaced, so spans set in one
        // pass stay on their words after a later pass removes markers before or inside them.
        nudge = applyParser(boldParser, nudge);
        nudge = applyParser(italicParser, nudge);
        nudge = applyParser(underlineParser, nudge);
        nudge = applyParser(strikethroughParser, nudge);
        nudge = applyParser(monospaceParser, nudge);
        nudge = applyParser(bgColourParser, nudge);
        nudge = applyParser(colourParser, nudge);
        applyParser(kerningParser, nudge);
    }

    /**
     * Returns the builder itself, so later edits to it show in the result. On a parser not set up
     * by the factory, working is still null.
     */
    public Spannable attributedString() {
        return working;
    }

    private int applyParser(final Map<String, Object> parser, int offset) {
        // Matching runs on a frozen snapshot while edits go to the builder, so matcher positions
        // are snapshot positions and must be shifted left by the characters already cut in this
        // pass.
        final Pattern regex = Pattern.compile((String) parser.get(_REGEX));
        final String markdown = working.toString();
        final Matcher matches = regex.matcher(markdown);

        // Characters removed from the builder so far, relative to the matched snapshot
        int nudge = 0;

        // find moves forward and matches never overlap, so every earlier match lies wholly before
        // this one. Subtracting nudge therefore maps its start into the builder. Example: in "a
        // **bc** d **e**" the first match removes 4 markers, so the second match at snapshot index
        // 11 lands at builder index 7.
        while (matches.find()) {
            Object[] substrs = new Object[matches.groupCount()];
            Object[] replacements = new Object[matches.groupCount()];

            // Only groups 1 to groupCount-1 are copied; in every pattern here the last group is
            // the closing marker, which is erased anyway. For the bold pattern, substrs becomes
            // the opening "**" and the inner text.
            for (int i = 0; i < (matches.groupCount() - 1); i++) {
                int nudgedLocation = matches.start(i + 1) - nudge;
                // Reading from the builder gives the same text as the snapshot, because earlier
                // edits in this pass only touched text before this match.
                substrs[i] = working.subSequence(nudgedLocation, nudgedLocation + matches.group(i + 1).length()).toString();
            }

            for (int i = 0; i < (matches.groupCount() - 1); i++) {
                Object replacementString = ((Object[]) parser.get(_REPLACE))[i];

                // An Integer entry copies that substrs slot. For colour, index 3 picks the visible
                // text, while index 1 stays available as the colour token.
                replacements[i] = replacementString instanceof String ? "" : substrs[(Integer) replacementString];
            }

            for (int i = 0; i < (matches.groupCount() - 1); i++) {
                AttributeReplacement attribute = ((AttributeReplacement[]) parser.get(_ATTRIBUTES))[i];

                // In each pattern at most one group within the loop range is not NONE, so each
                // match is replaced at most once.
                switch (attribute) {
                    case COLOR:
                        // Replaces the whole match, markers included, with the kept text. The
                        // start is computed before nudge grows, so the replacement and the span
                        // share the same builder index.
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        // The colour comes from group 2, and the span covers exactly the kept
                        // text. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                        // span.
                        working.setSpan(
                                new ForegroundColorSpan(ColorHelper.parseColor((String) substrs[1])),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String)replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Adds the characters just removed: "{c|red}" is 7 long and "red" is 3, so
                        // later matches shift left by 4.
                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    case BACKGROUNDCOLOR:
                        // Same steps as COLOR, but with a background span; group 2, after "{bg",
                        // is the colour token.
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        working.setSpan(
                                new BackgroundColorSpan(ColorHelper.parseColor((String) substrs[1])),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String)replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    case FONT:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        // The spec is read as "name,size": "Name-Bold,14" gives a 14 dip size span
                        // plus a bold span.
                        String[] elements = ((String) substrs[1]).split(",");

                        // A size is applied only when the spec has exactly one comma; a spec with
                        // no comma gets style spans only.
                        if (elements.length == 2) {
                            // Non-digits are dropped, so " 14pt" reads as 14. A size with no
                            // digits leaves an empty string, which the Integer constructor rejects
                            // with NumberFormatException, ending the whole parse.
                            int size = new Integer(elements[1].replaceAll("[^0-9]", ""));

                            // true makes the size dip-based; INCLUSIVE_EXCLUSIVE lets text
                            // inserted at the start edge take the span.
                            working.setSpan(
                                    new AbsoluteSizeSpan(size, true),
                                    (matches.start() - nudge),
                                    (matches.start() - nudge) + ((String) replacements[i]).length(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // split drops trailing empty strings, so a spec made only of commas yields
                        // no elements and gets no spans.
                        if (elements.length > 0) {
                            // Lowercasing lets "-Bold" and "-BOLD" both match. Both markers may
                            // appear, and each adds its own span.
                            String fontName = elements[0].toLowerCase();

                            if (fontName.contains("-bold")) {
                                working.setSpan(
                                        new StyleSpan(Typeface.BOLD),
                                        (matches.start() - nudge),
                                        (matches.start() - nudge) + ((String) replacements[i]).length(),
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }

                            if (fontName.contains("-italic")) {
                                working.setSpan(
                                        new StyleSpan(Typeface.ITALIC),
                                        (matches.start() - nudge),
                                        (matches.start() - nudge) + ((String) replacements[i]).length(),
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }

                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    // The inner text from group 2 replaces the whole match and gets a bold
                    // StyleSpan; nudge grows by 4 per match, one per marker character.
                    case BOLD:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        working.setSpan(
                                new StyleSpan(Typeface.BOLD),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String) replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    case ITALICS:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        working.setSpan(
                                new StyleSpan(Typeface.ITALIC),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String) replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    case UNDERLINE:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        working.setSpan(
                                new UnderlineSpan(),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String) replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    case STRIKETHROUGH:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        working.setSpan(
                                new StrikethroughSpan(),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String) replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());
                        break;
                    // Backtick markers are one character each, so nudge grows by 2 per match; the
                    // span uses the platform monospace family.
                    case MONOSPACE:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        working.setSpan(
                                new TypefaceSpan("monospace"),
                                (matches.start() - nudge),
                                (matches.start() - nudge) + ((String) replacements[i]).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());

                        break;
                    // Strips the markup and keeps the chosen group's text without adding any span.
                    case STRING:
                        working.replace(
                                matches.start() - nudge,
                                (matches.start() - nudge) + matches.group().length(),
                                (String) replacements[i]);

                        nudge += (matches.group().length() - ((String) replacements[i]).length());

                        break;
                    // NONE groups need no work here; their text leaves with the whole-match
                    // replacement.
                    default:
                        break;
                }
            }
        }

        // The count covers only this pass, since nudge starts at 0 on every call.
        return nudge;
    }
}
