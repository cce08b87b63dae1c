/*
 * Converts density-independent pixels to pixels by the display's density.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;

public class DensityUtils {

    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds the result: 3 dp at density 1.5 is 4.5, plus 0.5 gives
        // 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
