/*
 * Draws a focus frame in two stroke passes, a blurred shadow and then a solid border, around the
 * frameRectF kept by the base class, and then lets the base class draw on top. Both widths are
 * turned into pixels once when the border is built and reserved as padding on every side. The
 * corner radius changes only through setRoundRadius, which the ObjectAnimator built in
 * getTogetherAnimators drives from the current radius to the one in the focus options. Options is
 * one shared instance that every get call overwrites.
 */
package com.owen.focus;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

/**
 * A focus border drawn as a rounded outline in one colour with a blurred shadow in another
 * around it. The corner radius follows the options of each focus change.
 */
public class ColorFocusBorder extends BaseFocusBorder {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This one rect is reused for both passes on every frame.
     */
    private final RectF drawRectF = new RectF();
    private final float borderWidth;
    private final float shadowWidth;
    /**
     * Starts at 0 and changes only through setRoundRadius.
     */
    private float roundRadius;

    private ColorFocusBorder(Context context, Builder builder, int borderColor, float borderWidth,
            int shadowColor, float shadowWidth) {
        super(context, builder.shimmerColor, builder.shimmerDuration, builder.shimmerEnabled,
                builder.animDuration, builder.marginRectF);
        this.borderWidth = borderWidth;
        this.shadowWidth = shadowWidth;
        // The border and its shadow lie in the padding, outside the focused view's area.
        float padding = borderWidth + shadowWidth;
        // For example, a 2 px border and a 6 px shadow reserve 8 px on each side.
        paddingRectF.set(padding, padding, padding, padding);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setStrokeWidth(shadowWidth);
        if (shadowWidth > 0) {
            // The blur radius is half the shadow width; at 0 no mask filter is set.
            shadowPaint.setMaskFilter(new BlurMaskFilter(shadowWidth / 2, BlurMaskFilter.Blur.NORMAL));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shadow stroke is centred borderWidth + shadowWidth/2 outside the frame; with 2 px
        // and 6 px, its centre is 5 px out and it covers 2 to 8 px, from the border's outer edge
        // to the padding edge.
        float shadowInset = borderWidth + shadowWidth / 2;
        drawRectF.set(frameRectF.left - shadowInset, frameRectF.top - shadowInset,
                frameRectF.right + shadowInset, frameRectF.bottom + shadowInset);
        // Growing the radius by the same inset keeps the rounded corner concentric with the
        // frame's own corner.
        canvas.drawRoundRect(drawRectF, roundRadius + shadowInset, roundRadius + shadowInset, shadowPaint);

        // Centred at half the border width, the stroke covers 0 to borderWidth outside the frame
        // and meets the shadow's inner edge.
        float borderInset = borderWidth / 2;
        drawRectF.set(frameRectF.left - borderInset, frameRectF.top - borderInset,
                frameRectF.right + borderInset, frameRectF.bottom + borderInset);
        canvas.drawRoundRect(drawRectF, roundRadius + borderInset, roundRadius + borderInset, borderPaint);
        super.onDraw(canvas);
    }

    @Override
    float getRoundRadius() {
        return roundRadius;
    }

    /** Target of the "roundRadius" animator; ObjectAnimator finds public setters only. */
    public void setRoundRadius(float roundRadius) {
        // An unchanged value causes no invalidate, so repeated animator values cost no redraw.
        if (this.roundRadius != roundRadius) {
            this.roundRadius = roundRadius;
            invalidate();
        }
    }

    // The base class animates "width", "height" and "shimmerTranslate" by name, and
    // ObjectAnimator finds public setters only.
    @Override
    public void setWidth(int width) {
        super.setWidth(width);
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
    }

    @Override
    public void setShimmerTranslate(float value) {
        super.setShimmerTranslate(value);
    }

    @Override
    List<Animator> getTogetherAnimators(float translateX, float translateY, int toWidth, int toHeight,
            ScaleOptions spec) {
        // Only ColorFocusBorder.Options carry a radius; any other ScaleOptions yields null and the
        // radius stays as it was.
        if (spec instanceof Options) {
            return Collections.singletonList(ObjectAnimator.ofFloat(this, "roundRadius",
                    roundRadius, ((Options) spec).roundRadius).setDuration(animDuration));
        }
        return null;
    }

    @Override
    List<Animator> getSequentialAnimators(float translateX, float translateY, int toWidth, int toHeight,
            ScaleOptions spec) {
        return null;
    }

    public static class Options extends BaseFocusBorder.ScaleOptions {
        float roundRadius;

        /** Returns the shared instance, set to the given scale and corner radius. */
        public static Options get(float scaleX, float scaleY, float roundRadius) {
            // The holder class creates the instance on first use, and every call mutates that same
            // object, so an Options kept from an earlier call changes too.
            Options options = OptionsHolder.INSTANCE;
            options.scaleX = scaleX;
            options.scaleY = scaleY;
            options.roundRadius = roundRadius;
            return options;
        }

        private static class OptionsHolder {
            private static final Options INSTANCE = new Options();
        }
    }

    public static final class Builder extends BaseFocusBorder.Builder {
        private int borderColorRes;
        /**
         * Both widths default to dp until a setter names another unit.
         */
        private int borderWidthUnit = TypedValue.COMPLEX_UNIT_DIP;
        private float borderWidth;
        private int shadowColorRes;
        private int shadowWidthUnit = TypedValue.COMPLEX_UNIT_DIP;
        private float shadowWidth;

        public Builder borderColorRes(@ColorRes int colorRes) {
            borderColorRes = colorRes;
            return this;
        }

        /** The unit is a TypedValue.COMPLEX_UNIT_* value. */
        public Builder borderWidth(int unit, float width) {
            borderWidthUnit = unit;
            borderWidth = width;
            return this;
        }

        public Builder shadowColorRes(@ColorRes int colorRes) {
            shadowColorRes = colorRes;
            return this;
        }

        public Builder shadowWidth(int unit, float width) {
            shadowWidthUnit = unit;
            shadowWidth = width;
            return this;
        }

        /** Makes the border and lays it over the activity's content, hidden until focus comes. */
        public FocusBorder build(Activity activity) {
            // Colours are resolved and sizes converted here, so changing the builder after build
            // has no effect on this border.
            ColorFocusBorder border = new ColorFocusBorder(activity, this,
                    ContextCompat.getColor(activity, borderColorRes), toPx(activity, borderWidthUnit, borderWidth),
                    ContextCompat.getColor(activity, shadowColorRes), toPx(activity, shadowWidthUnit, shadowWidth));
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Added last to the content FrameLayout, it draws above the activity's views and
            // starts 0 by 0.
            content.addView(border, new FrameLayout.LayoutParams(0, 0));
            return border;
        }

        private static float toPx(Context context, int unit, float value) {
            // For example, 2 dp on a display of density 2.0 gives 4 px.
            return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
        }
    }
}
