/*
 * Clips its own drawing and its children's to a rectangle with per-corner radii read from layout
 * attributes. The constructor reads the radii and prepares a mask paint. onSizeChanged rebuilds
 * the rounded path for the current size, and draw renders into an offscreen layer, then masks it
 * with that path. With every radius zero, or with no attributes, drawing takes the normal
 * unclipped route.
 */
package com.britetro.alwan.utils2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.britetro.alwan.R;

public class RoundFrameLayout extends FrameLayout {

  private float topLeftRadius;
  private float topRightRadius;
  private float bottomLeftRadius;
  private float bottomRightRadius;
  private RectF clipRect;
  private Path clipPath;
  private Paint maskPaint;
  private boolean hasRoundedCorners;

  public RoundFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    if (attrs != null) {
      TypedArray typedArray =
          context.obtainStyledAttributes(attrs, R.styleable.RoundFrameLayout);

      // index 2 is the shared radius, the other indices override single corners
      float radius =
          typedArray.getDimension(2, 0);
      // Each corner falls back to the shared radius when its own attribute is absent, so a shared
      // 8px radius with one corner set to 0 gives three rounded corners.
      topLeftRadius =
          typedArray.getDimension(3, radius);
      topRightRadius =
          typedArray.getDimension(4, radius);
      bottomLeftRadius =
          typedArray.getDimension(0, radius);
      bottomRightRadius =
          typedArray.getDimension(1, radius);

      typedArray.recycle();
    }

    hasRoundedCorners =
        topLeftRadius != 0
            || topRightRadius != 0
            || bottomLeftRadius != 0
            || bottomRightRadius != 0;

    maskPaint = new Paint();
    maskPaint.setAntiAlias(true);
    // DST_IN keeps already drawn pixels only where the path is painted, so everything outside the
    // rounded rectangle becomes transparent.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
  }

  @Override
  public void draw(Canvas canvas) {
    if (!hasRoundedCorners) {
      super.draw(canvas);
      return;
    }

    // A layer bounded by the view rect isolates this view's content, so the mask erases only these
    // pixels and not what lies beneath the view.
    int checkPoint = canvas.save();
    int saveCountLayer =
        canvas.saveLayer(clipRect, null, Canvas.ALL_SAVE_FLAG);

    super.draw(canvas);
    canvas.drawPath(clipPath, maskPaint);
    if (saveCountLayer > 0) {
      canvas.restoreToCount(saveCountLayer);
    }
    canvas.restoreToCount(checkPoint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // clipRect and clipPath are built only here, so the rounded draw path relies on a size change
    // having happened first.
    if ((w != oldw || h != oldh) && hasRoundedCorners) {
      // Update the clip path when the size of the view changed
      Path newClipPath = new Path();
      clipRect = new RectF(0, 0, w, h);
      float[] radii = new float[8];
      // addRoundRect takes x/y radius pairs clockwise from the top-left: top-left, top-right,
      // bottom-right, bottom-left.
      radii[0] = radii[1] = topLeftRadius;
      radii[2] = radii[3] = topRightRadius;
      radii[4] = radii[5] = bottomRightRadius;
      radii[6] = radii[7] = bottomLeftRadius;
      newClipPath.addRoundRect(clipRect, radii, Path.Direction.CW);
      clipPath = newClipPath;
    }
  }
}
