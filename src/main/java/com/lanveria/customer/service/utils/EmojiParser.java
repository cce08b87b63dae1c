package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * Message text as the chat shows it. Emoji travel as Unicode characters, which the system draws
 * as they are.
 */
public class EmojiParser {

    /** The text to keep in a message; null becomes "". */
    public static String parseText(Context context, String text) {
        return text == null ? "" : text;
    }

    public static Spannable parse(Context context, String text) {
        return new SpannableString(parseText(context, text));
    }

    /** Nothing is kept between calls, so there is nothing to clear. */
    public static void clear() {
    }
}
