/*
 * Parses an HTML string with legacy-mode rules into styled text, returned as a SpannableString.
 */
package com.meldelix.messaging;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

public class RichTextUtils {

    public static SpannableString fromHtml(String richtext) {
        Spanned styledText = Html.fromHtml(richtext, Html.FROM_HTML_MODE_LEGACY);
        return new SpannableString(styledText);
    }
}
