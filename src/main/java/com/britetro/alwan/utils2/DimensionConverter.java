/*
 * Converts density-independent pixels to pixels using the application's display metrics, through
 * one lazily created shared instance.
 */
package com.britetro.alwan.utils2;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.britetro.alwan.App;

public class DimensionConverter {

    private DimensionConverter() {
    }

    public static DimensionConverter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public float dpToPx(float dpValue) {
        Resources resources = App.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The value is scaled by the display density, so at density 2.0, 12dp becomes 24px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }

    private static class InstanceHolder {
        private static final DimensionConverter INSTANCE = new DimensionConverter();
    }
}
