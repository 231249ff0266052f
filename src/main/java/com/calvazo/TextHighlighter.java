package com.calvazo;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Puts text in a TextView with one part of it highlighted.
 */
public final class TextHighlighter
{
    /**
     * Colours the first occurrence of part in text; style, when not null, is also applied to it.
     * An empty colour means the default highlight colour. A colour that cannot be parsed throws.
     */
    public static void highlight(Activity activity, TextView view, String text, String part, CharacterStyle style, String color)
    {
        SpannableString span = new SpannableString(text);
        int start = TextUtils.isEmpty(part) ? -1 : text.indexOf(part);
        if (start >= 0)
        {
            int end = start + part.length();
            int c = TextUtils.isEmpty(color) ? Color.RED : Color.parseColor(color);
            span.setSpan(new ForegroundColorSpan(c), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style != null)
            {
                span.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(span);
    }
}
