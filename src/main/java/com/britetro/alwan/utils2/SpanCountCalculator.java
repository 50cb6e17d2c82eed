package com.britetro.alwan.utils2;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Calculates a grid span count from the screen width.
 */
public class SpanCountCalculator {

  public static int calculateSpanCount(Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    float itemViewSize = 200; // width of one column in dp
    // widthPixels / density is the width in dp. Example: 1920 px at density 2.0 is 960 dp, and 960
    // / 200 = 4.8, truncated to 4 columns.
    int spanCount = (int) ((displayMetrics.widthPixels / displayMetrics.density) / itemViewSize);

    // At least two columns, even on narrow screens.
    return (spanCount < 2) ? 2 : spanCount;
  }
}
