package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.HashMap;
import java.util.Map;

/**
 * Message text as the chat shows it. Emoji travel as Unicode characters, which the system draws
 * as they are; the spannable of each text is kept until clear(), as rows are bound again and
 * again.
 */
public class EmojiParser {

    private static final Map<String, Spannable> cache = new HashMap<>();

    /** The text to keep in a message; null becomes "". */
    public static String parseText(Context context, String text) {
        return text == null ? "" : text;
    }

    public static synchronized Spannable parse(Context context, String text) {
        String key = parseText(context, text);
        Spannable span = cache.get(key);
        if (span == null) {
            cache.put(key, span = new SpannableString(key));
        }
        return span;
    }

    public static synchronized void clear() {
        cache.clear();
    }
}
