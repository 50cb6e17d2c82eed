package com.owen.focus;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * A border that follows the focused view: it moves over the view, scales it and can be shown or
 * hidden.
 */
public interface FocusBorder {

    void setVisible(boolean visible);

    void onFocus(@NonNull View focusView, Options options);

    interface OnFocusCallback {
        Options onFocus(View oldFocus, View newFocus);
    }

    /** How the focused view is shown; ScaleOptions and ColorFocusBorder.Options extend it. */
    abstract class Options {
    }

    class Builder {
        public final ColorFocusBorder.Builder asColor() {
            return new ColorFocusBorder.Builder();
        }
    }

    class OptionsFactory {
        public static Options get(float scaleX, float scaleY, float roundRadius) {
            return ColorFocusBorder.Options.get(scaleX, scaleY, roundRadius);
        }
    }
}
