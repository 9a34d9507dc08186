package com.ixvolia.ello.widget;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands #name references to other string resources.
 */
public final class StringEvaluator {

    /**
     * Matches # followed by word characters, unless a backslash precedes the #. Group 1 is the
     * resource name. The backslash itself stays in the text.
     */
    private static Pattern placeholderPattern = Pattern.compile("(?<!\\\\)#(\\w+)");

    /**
     * Loads a string resource and expands its references.
     */
    public static CharSequence resolveResource(Context context, int id) {
        CharSequence text = loadText(context, id);
        return evaluateRecursive(context, text, null);
    }

    public static CharSequence evaluate(Context context, CharSequence text) {
        return evaluateRecursive(context, text, null);
    }

    /**
     * Expands depth first. seenIdentifiers holds only the names on the current expansion path, so
     * a name that leads back to itself throws.
     */
    private static CharSequence evaluateRecursive(Context context, CharSequence text, List<String> seenIdentifiers) {
        // Replacements go into a copy, so the caller's text is not modified.
        SpannableStringBuilder resolvedText = new SpannableStringBuilder(text);

        if (seenIdentifiers == null) {
            seenIdentifiers = new ArrayList<>();
        }

        Matcher matcher = placeholderPattern.matcher(text);
        while (matcher.find()) {
            String identifier = matcher.group(1);
            if (seenIdentifiers.contains(identifier)) {
                throw new IllegalStateException("Circular reference in string resource: " + TextUtils.join(", ", seenIdentifiers));
            }

            seenIdentifiers.add(identifier);

            CharSequence replacement = resolveNamedString(context, identifier);
            // A name that is no string resource, such as a hashtag, stays as written.
            replacement = replacement == null ? matcher.group() : evaluateRecursive(context, replacement, seenIdentifiers);
            resolvedText.replace(matcher.start(), matcher.end(), replacement);

            // The name is removed after expansion, so the same name used twice side by side is not
            // taken as circular.
            seenIdentifiers.remove(identifier);

            // Scanning goes on in the edited text after the replacement, which is already expanded.
            int next = matcher.start() + replacement.length();
            matcher = placeholderPattern.matcher(resolvedText);
            matcher.region(next, resolvedText.length()).useTransparentBounds(true);
        }

        return resolvedText;
    }

    /** Resolves identifiers for other string resources; null when no string has the name. **/
    private static CharSequence resolveNamedString(Context context, String identifier) {
        int id = 0;
        try {
            // Resolves the name by reflection on R.string. A failed lookup leaves id at 0.
            Field field = R.string.class.getField(identifier);
            id = field.getInt(null);
        } catch (Exception e) {
            DebugLog.logErrorWithException("SmartChat:StringUtil", "Failed to get resource id for string resource named " + identifier, e);
        }

        CharSequence replacement;
        if (id != 0) {
            replacement = loadText(context, id);
        } else {
            DebugLog.logWarn("SmartChat:StringUtil", "Failed to get resource id for string resource named " + identifier);
            replacement = null;
        }

        return replacement;
    }

    private static CharSequence loadText(Context context, int id) {
        CharSequence text = context.getText(id);

        // Strings starting with a CDATA marker are parsed as HTML.
        String rawString = text.toString();
        // Only text whose plain string starts with ![CDATA[ is parsed as HTML. On that path, spans
        // from the resource are lost through toString.
        if (rawString.startsWith("![CDATA[")) {
            text = Html.fromHtml(rawString);
        }

        return text;
    }
}
