/*
 * Draws a frame that follows focus: it moves and resizes over the focused view, scales that view
 * up while returning the previous one to scale 1, and then sweeps a gradient shimmer across
 * itself. After registerFocusListener, each window focus change asks the callback for ScaleOptions
 * and passes them to onFocus. On a first focus it places the frame at once, then fades it in and
 * starts an AnimatorSet of translation and size animators plus subclass extras. Positions come
 * from walking the parent chain up to this view's parent, and any RecyclerView on that chain gets
 * a scroll listener that replays the animation once scrolling stops. Subclasses supply the corner
 * radius and extra animators.
 */
package com.owen.focus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFocusBorder extends View
    implements ViewTreeObserver.OnGlobalFocusChangeListener, FocusBorder {
  protected RectF frameRectF = new RectF();
  protected RectF paddingRectF = new RectF();
  /**
   * Extra space around the focused view on each side; it is added to the frame size and inset from
   * the shimmer area.
   */
  protected RectF marginRectF = new RectF();

  protected RectF shimmerRectF = new RectF();

  private ObjectAnimator translationXAnimator;
  private ObjectAnimator translationYAnimator;
  private AnimatorSet animatorSet;
  private ObjectAnimator widthAnimator;
  private ObjectAnimator heightAnimator;

  private ObjectAnimator shimmerAnimator;
  private boolean shimmerAnimating = false;
  /**
   * Shimmer position from -1 to 1, driven by the shimmer animator through setShimmerTranslate.
   */
  private float shimmerTranslate = 0.0f;
  protected long shimmerDuration = 1000;
  protected long animDuration = 300;

  private LinearGradient shimmerGradient;
  private Paint shimmerPaint;
  private Matrix shimmerMatrix;
  private int shimmerColor = 0x66FFFFFF;
  private boolean shimmerEnabled = true;
  private boolean visible = false;
  private FocusBorder.OnFocusCallback onFocusCallback;

  protected BaseFocusBorder(Context context, int reflectColor, long duration,
      boolean useGradient, long transformDuration, RectF defaultMargin) {
    super(context);
    shimmerColor = reflectColor;
    shimmerDuration = duration;
    shimmerEnabled = useGradient;
    animDuration = transformDuration;
    if (defaultMargin != null) {
      marginRectF.set(defaultMargin);
    }
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // The border takes part in layout but starts fully transparent; setVisible fades its alpha to
    // show or hide it.
    setVisibility(VISIBLE);
    setAlpha(0);

    shimmerPaint = new Paint();
    shimmerMatrix = new Matrix();
  }

  /**
   * From now on each focus change in the window asks the callback where the border goes.
   */
  public void registerFocusListener(@NonNull FocusBorder.OnFocusCallback callback) {
    onFocusCallback = callback;
    // Focus changes are reported only for the window that this view's tree observer belongs to.
    getViewTreeObserver().addOnGlobalFocusChangeListener(this);
  }

  public void unregisterFocusListener() {
    // The check makes repeated calls harmless, because the listener is removed only once.
    if (onFocusCallback != null) {
      onFocusCallback = null;
      getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
    }
  }

  @Override public boolean isInEditMode() {
    return true;
  }

  @Override protected void onDetachedFromWindow() {
    // Detaching removes the listener so the observer stops calling a border that is no longer
    // shown.
    unregisterFocusListener();
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    onDrawShimmer(canvas);
  }

  /**
   * Held weakly so a removed view is not kept alive; it is used to scale the previous focus back
   * to 1.
   */
  private WeakReference<View> lastFocusedView;

  @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
    ScaleOptions placeHolderSpec = null;
    if (onFocusCallback != null) {
      // The callback must return ScaleOptions or null: null skips the move, and any other Options
      // type fails the cast.
      placeHolderSpec = (ScaleOptions) onFocusCallback.onFocus(oldFocus, newFocus);
    }
    if (placeHolderSpec != null) {
      onFocus(newFocus, placeHolderSpec);
    }
  }

  @Override public void onFocus(@NonNull View newFocus, FocusBorder.Options placeHolderSpec) {
    View oldFocus = null;
    if (lastFocusedView != null) {
      oldFocus = lastFocusedView.get();
    }
    // The previous view is reset to scale 1 before the spec is checked, so it shrinks even when
    // the new spec is ignored.
    if (oldFocus != null) {
      scaleView(oldFocus, 1, 1);
      lastFocusedView.clear();
    }
    if (placeHolderSpec instanceof ScaleOptions) {
      ScaleOptions scaleOptions = (ScaleOptions) placeHolderSpec;
      // Placing first, then fading in, then animating keeps the first move from starting at the
      // border's initial size and position.
      setupFirstFocus(oldFocus, newFocus, scaleOptions);
      setVisible(true);
      applyFocus(newFocus, scaleOptions);
      lastFocusedView = new WeakReference<>(newFocus);
    }
  }

  @Override public void setVisible(boolean visible) {
    if (this.visible != visible) {
      this.visible = visible;

      // The fade lasts animDuration, 300 ms by default.
      animate().alpha(visible ? 1 : 0).setDuration(animDuration).start();

      // Hiding also restores and forgets the last focused view, so the next onFocus counts as a
      // first focus and jumps into place.
      if (!visible) {
        if (lastFocusedView != null && lastFocusedView.get() != null) {
          scaleView(lastFocusedView.get(), 1, 1);
          lastFocusedView.clear();
          lastFocusedView = null;
        }
      }
    }
  }

  /**
   * Acts only when no earlier focused view survives. With zero padding and a 10px margin per side,
   * horMargin is 20 and the inset is -10, so a 200x100 view at (100,50) gives a 220x120 border at
   * translation (90,40). The focused view's scale is not counted here; applyFocus animates to the
   * scaled size afterward.
   */
  private void setupFirstFocus(View oldFocus, View newFocus, ScaleOptions placeHolderSpec) {
    // set view position
    if (oldFocus == null) {
      float horMargin = paddingRectF.left + paddingRectF.right + marginRectF.left + marginRectF.right;
      float verMargin = paddingRectF.top + paddingRectF.bottom + marginRectF.top + marginRectF.bottom;

      Rect rect = getViewRect(newFocus);

      int hor = (int) (-horMargin / 2);
      int ver = (int) (-verMargin / 2);
      rect.inset(hor, ver);

      setWidth(rect.width());
      setHeight(rect.height());
      setTranslationX(rect.left);
      setTranslationY(rect.top);
    }
  }

  private WeakReference<RecyclerView> weakRecyclerView;
  private RecyclerViewScrollListener scrollListener;

  private void registerScrollListener(RecyclerView recyclerView) {
    // The same RecyclerView as before is already being listened to.
    if (weakRecyclerView != null && weakRecyclerView.get() == recyclerView) {
      return;
    }
    if (scrollListener == null) {
      scrollListener = new RecyclerViewScrollListener(this);
    }
    if (weakRecyclerView != null && weakRecyclerView.get() != null) {
      weakRecyclerView.get().removeOnScrollListener(scrollListener);
      weakRecyclerView.clear();
    }
    // Removing first ensures the shared listener is attached to this RecyclerView only once.
    recyclerView.removeOnScrollListener(scrollListener);
    recyclerView.addOnScrollListener(scrollListener);
    weakRecyclerView = new WeakReference<>(recyclerView);
  }

  protected Rect getViewRect(View view) {
    Rect rect = computeViewRectInParent(view);
    return rect;
  }

  // set when a RecyclerView was scrolling while the rect was measured, so the animation runs again once it is idle
  private boolean reAnimateOnScrollIdle = false;

  /**
   * Adds each view's left and top, minus its own scroll, while climbing to this border's parent.
   * For example, a view at left 20 inside a container at left 100 of that parent gives left 120.
   */
  protected Rect computeViewRectInParent(View view) {
    ViewGroup parent = (ViewGroup) getParent();

    Rect newFocusRelativeRect = new Rect();
    View preView;
    reAnimateOnScrollIdle = false;
    // When the view is the border's parent itself, an all-zero rect is returned.
    if (view == parent) {
      return newFocusRelativeRect;
    }
    preView = view;
    ViewParent temp = preView.getParent();
    // The loop also stops at a parent that is not a View; in that case the final offset below is
    // not added.
    for (; temp != null && temp instanceof View && temp != parent;
        temp = preView.getParent()) {

      newFocusRelativeRect.offset(preView.getLeft() - preView.getScrollX(),
          preView.getTop() - preView.getScrollY());
      if (temp instanceof RecyclerView) {
        RecyclerView parentView = (RecyclerView) temp;
        registerScrollListener(parentView);

        Object cache = parentView.getTag();// a Point tag holds an offset to subtract
        if (cache != null && cache instanceof Point) {
          Point absoluteXY = (Point) cache;
          newFocusRelativeRect.offset(-absoluteXY.x, -absoluteXY.y);
        }

        final int state = parentView.getScrollState();
        // Without a tag, a scroll that has already moved while measuring makes the rect stale, so
        // the animation is replayed when scrolling stops.
        if (cache == null && state != RecyclerView.SCROLL_STATE_IDLE) {
          if (scrollListener.scrolledX != 0 || scrollListener.scrolledY != 0) {
            reAnimateOnScrollIdle = true;
          }
        }
      }
      preView = (View) temp;
    }

    // The loop exits before adding the offset of the parent's direct child, so that offset is
    // added here.
    if (temp == parent) {
      newFocusRelativeRect.offset(preView.getLeft() - preView.getScrollX(),
          preView.getTop() - preView.getScrollY());
    }

    // The size uses measured dimensions, so the view's current scale does not affect the rect.
    newFocusRelativeRect.right = newFocusRelativeRect.left + view.getMeasuredWidth();
    newFocusRelativeRect.bottom = newFocusRelativeRect.top + view.getMeasuredHeight();

    return newFocusRelativeRect;
  }

  protected void onDrawShimmer(Canvas canvas) {
    // Draws only while the shimmer animator runs; setShimmerAnimating builds the gradient first.
    if (shimmerAnimating) {
      canvas.save();

      shimmerRectF.set(frameRectF);
      shimmerRectF.intersect(marginRectF);

      // The gradient slides diagonally by the rect size times shimmerTranslate. For a 200x100 rect
      // at 0.5 it shifts by (100,50), and at -1 or 1 it lies a full rect away.
      float x = shimmerRectF.width() * shimmerTranslate;
      float y = shimmerRectF.height() * shimmerTranslate;
      shimmerMatrix.setTranslate(x, y);
      shimmerGradient.setLocalMatrix(shimmerMatrix);
      canvas.drawRoundRect(shimmerRectF, getRoundRadius(), getRoundRadius(), shimmerPaint);
      canvas.restore();
    }
  }

  abstract float getRoundRadius();

  protected void setWidth(int v) {
    // This is the width animator's "width" property. It needs layout params, so the border must
    // already be added to a parent, and layout is requested only on a change.
    if (getLayoutParams().width != v) {
      getLayoutParams().width = v;
      requestLayout();
    }
  }

  protected void setHeight(int v) {
    if (getLayoutParams().height != v) {
      getLayoutParams().height = v;
      requestLayout();
    }
  }

  /**
   * Animators are reused, and each run starts from the current measured size.
   */
  private ObjectAnimator getHeightAnimator(int height) {
    if (heightAnimator == null) {
      heightAnimator = ObjectAnimator.ofInt(this, "height", getMeasuredHeight(), height).setDuration(animDuration);
    } else {
      heightAnimator.setIntValues(getMeasuredHeight(), height);
    }
    return heightAnimator;
  }

  private ObjectAnimator getWidthAnimator(int width) {
    if (widthAnimator == null) {
      widthAnimator = ObjectAnimator.ofInt(this, "width", getMeasuredWidth(), width).setDuration(animDuration);
    } else {
      widthAnimator.setIntValues(getMeasuredWidth(), width);
    }
    return widthAnimator;
  }

  /**
   * A single value animates from the current translation to the target.
   */
  private ObjectAnimator getTranslationXAnimator(float translateX) {
    if (translationXAnimator == null) {
      translationXAnimator = ObjectAnimator.ofFloat(this, "translationX", translateX).setDuration(animDuration);
    } else {
      translationXAnimator.setFloatValues(translateX);
    }
    return translationXAnimator;
  }

  private ObjectAnimator getTranslationYAnimator(float translateY) {
    if (translationYAnimator == null) {
      translationYAnimator = ObjectAnimator.ofFloat(this, "translationY", translateY).setDuration(animDuration);
    } else {
      translationYAnimator.setFloatValues(translateY);
    }
    return translationYAnimator;
  }

  protected void scaleView(@Nullable View target, float scaleX, float scaleY) {
    if (target == null) {
      return;
    }
    target.animate().scaleX(scaleX).scaleY(scaleY).setDuration(animDuration).start();
  }

  /**
   * The last applied scale is kept so the scroll listener can replay the animation with the same
   * spec.
   */
  private float focusScaleX;
  private float focusScaleY;

  private void applyFocus(View newFocus, ScaleOptions placeHolderSpec) {
    focusScaleX = placeHolderSpec.scaleX;
    focusScaleY = placeHolderSpec.scaleY;
    scaleView(newFocus, focusScaleX, focusScaleY);

    runBorderAnimation(newFocus, placeHolderSpec);
  }

  protected void runBorderAnimation(View newFocus, ScaleOptions placeHolderSpec) {
    if (newFocus == null) {
      return;
    }

    // The reused animators are shared with the previous set, so that set is cancelled before a new
    // one is built.
    if (animatorSet != null) {
      animatorSet.cancel();
    }

    createBorderAnimation(newFocus, placeHolderSpec);

    animatorSet.start();
  }

  protected void createBorderAnimation(View newFocus, ScaleOptions placeHolderSpec) {
    // compute the scaled size
    float horMargin = paddingRectF.left + paddingRectF.right + marginRectF.left + marginRectF.right;
    float verMargin = paddingRectF.top + paddingRectF.bottom + marginRectF.top + marginRectF.bottom;

    // For example, scaleX 1.1, width 200 and horMargin 20 give 0.1*200+20 = 40, an inset of -20
    // per side, so w = 240.
    int newFocusWidthSpace =
        (int) ((placeHolderSpec.scaleX - 1) * newFocus.getMeasuredWidth() + horMargin);
    int newFocusHeightSpace =
        (int) ((placeHolderSpec.scaleY - 1) * newFocus.getMeasuredHeight() + verMargin);

    //set translation animation
    Rect parentRect = getViewRect(this);
    // parentRect is the border's own rect in the same parent, so subtracting its left and top
    // turns the target into a translation from its layout position.
    Rect rect = getViewRect(newFocus);
    rect.inset(-newFocusWidthSpace / 2, -newFocusHeightSpace / 2);
    int w = rect.width();
    int h = rect.height();

    int translateX = rect.left - parentRect.left;
    int translateY = rect.top - parentRect.top;

    List<Animator> transformAnimations = new ArrayList<>();

    List<Animator> customListAnimations = getTogetherAnimators(translateX, translateY, w, h, placeHolderSpec);
    transformAnimations.add(getTranslationXAnimator(translateX));
    transformAnimations.add(getTranslationYAnimator(translateY));
    transformAnimations.add(getWidthAnimator(w));
    transformAnimations.add(getHeightAnimator(h));
    // Subclass animators run together with the move and resize.
    if (customListAnimations != null && !customListAnimations.isEmpty()) {
      transformAnimations.addAll(customListAnimations);
    }

    //set sequential animations
    List<Animator> shimmerAnimations = new ArrayList<>();

    List<Animator> customAnimations = getSequentialAnimators(translateX, translateY, w, h, placeHolderSpec);

    // The shimmer and subclass sequential animators run one after another. The two lists are not
    // linked, so the shimmer's 400 ms start delay is what places it after a move of the default
    // 300 ms.
    if (shimmerEnabled) {
      shimmerAnimations.add(getShimmerAnimator());
    }

    if (customAnimations != null && !customAnimations.isEmpty()) {
      shimmerAnimations.addAll(customAnimations);
    }

    animatorSet = new AnimatorSet();

    animatorSet.setInterpolator(new DecelerateInterpolator(1));

    animatorSet.playTogether(transformAnimations);
    animatorSet.playSequentially(shimmerAnimations);
  }

  abstract List<Animator> getTogetherAnimators(float translateX, float translateY, int toWidth, int toHeight,
      ScaleOptions spec);

  abstract List<Animator> getSequentialAnimators(float translateX, float translateY, int toWidth, int toHeight,
      ScaleOptions spec);

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (w != oldw || h != oldh) {
      // The frame is the view size less paddingRectF, so a 220x120 view with zero padding gives
      // (0,0,220,120).
      frameRectF.set(paddingRectF.left, paddingRectF.top, w - paddingRectF.right, h - paddingRectF.bottom);
    }
  }

  private ObjectAnimator getShimmerAnimator() {
    // Built once, so shimmerDuration and the 400 ms delay are fixed at first use.
    if (shimmerAnimator == null) {
      shimmerAnimator = ObjectAnimator.ofFloat(this, "shimmerTranslate", -1.0f, 1.0f);
      shimmerAnimator.setInterpolator(new LinearInterpolator());
      shimmerAnimator.setDuration(shimmerDuration);
      shimmerAnimator.setStartDelay(400);
      // The listener toggles shimmerAnimating so onDrawShimmer draws only during the sweep.
      shimmerAnimator.addListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
          setShimmerAnimating(false);
        }

        @Override public void onAnimationStart(Animator animation) {
          setShimmerAnimating(true);
        }
      });
    }
    return shimmerAnimator;
  }

  protected void setShimmerTranslate(float value) {
    // Called by the shimmer animator through the shimmerTranslate property. It redraws only on an
    // actual change, and never when the shimmer is disabled.
    if (shimmerEnabled && shimmerTranslate != value) {
      shimmerTranslate = value;
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  protected float getShimmerTranslate() {
    return shimmerTranslate;
  }

  private void setShimmerAnimating(boolean isAnimating) {
    shimmerAnimating = isAnimating;
    if (shimmerAnimating) {
      // The shimmer area is the frame inset by the margins, recomputed on each start so it matches
      // the current size.
      shimmerRectF.set(frameRectF);
      shimmerRectF.left += marginRectF.left;
      shimmerRectF.top += marginRectF.top;
      shimmerRectF.right -= marginRectF.right;
      shimmerRectF.bottom -= marginRectF.bottom;

      // The gradient spans the diagonal of that area and clamps beyond it, so translating it
      // carries the middle stop across the area.
      shimmerGradient = new LinearGradient(0, 0, shimmerRectF.width(), shimmerRectF.height(),
          new int[] { 0x00FFFFFF, 0x1AFFFFFF, shimmerColor, 0x1AFFFFFF, 0x00FFFFFF },
          new float[] { 0.0f, 0.20f, 0.50f, 0.80f, 1.0f }, Shader.TileMode.CLAMP);
      shimmerPaint.setShader(shimmerGradient);
    }
  }

  /**
   * These defaults mirror the border's own field defaults.
   */
  public static abstract class Builder {
    protected int shimmerColor = 0x66FFFFFF;
    protected boolean shimmerEnabled = true;
    protected long animDuration = 300;
    protected long shimmerDuration = 1000;
    protected RectF marginRectF = new RectF();
  }

  public static class ScaleOptions extends FocusBorder.Options {

    /**
     * the focus view will scale to this value
     */
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;

    ScaleOptions() {
    }

    /**
     * Returns the shared instance, set to the given scale.
     */
    public static ScaleOptions get(float topScaleX, float topScaleY) {
      // Every call mutates and returns the same object, so an earlier result changes too; read
      // scaleX and scaleY before calling again.
      OptionsHolder.INSTANCE.scaleX = topScaleX;
      OptionsHolder.INSTANCE.scaleY = topScaleY;
      return OptionsHolder.INSTANCE;
    }

    private static class OptionsHolder {
      private static final ScaleOptions INSTANCE = new ScaleOptions();
    }
  }

  /**
   * Holds the border weakly so a long-lived RecyclerView does not keep it alive.
   */
  private static class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private WeakReference<BaseFocusBorder> borderRef;
    private int scrolledX = 0, scrolledY = 0;

    public RecyclerViewScrollListener(BaseFocusBorder holder) {
      borderRef = new WeakReference<BaseFocusBorder>(holder);
    }

    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      // On idle, the border is replayed on the RecyclerView's focused direct child when the border
      // flagged a stale rect or the last scroll step moved. The counters are reset on every idle.
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        BaseFocusBorder holder = borderRef.get();
        View current = recyclerView.getFocusedChild();
        if (holder != null && current != null) {
          if (holder.reAnimateOnScrollIdle || scrolledX != 0 || scrolledY != 0) {//manually scrolled
            ScaleOptions spec = ScaleOptions.get(holder.focusScaleX, holder.focusScaleY);
            holder.runBorderAnimation(current, spec);
          }
        }
        scrolledX = scrolledY = 0;
      }
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      // scroll steps of a single pixel are ignored
      scrolledX = Math.abs(dx) == 1 ? 0 : dx;
      scrolledY = Math.abs(dy) == 1 ? 0 : dy;
    }
  }
}
