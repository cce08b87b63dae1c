package com.lanveria.customer.service.widget;

import android.view.View;

/**
 * Lookups in list rows: views by id, and the badge kept with a row.
 */
public class WidgetUtils {

    public static View findView(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Keeps the badge in the row's tag, for getBadge when the row is reused.
     */
    public static void bindBadge(View row, BadgeView badge) {
        row.setTag(badge);
    }

    public static Object getBadge(View row) {
        return row.getTag();
    }
}
