/*
 * Fills VodActivity's four view fields from the source view and routes clicks on the fast-forward
 * and rewind views to its seek handlers. unbind clears the same fields and listeners.
 */
package com.britetro.alwan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Wires views and click handlers into VodActivity; unbind() undoes it and may run only once.
 */
public class VodActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null target marks the bindings as already released.
   */
  private VodActivity target;

  /**
   * Held only so unbind can detach their click listeners.
   */
  private View ffwdButton;
  private View rewButton;

  @UiThread
  public VodActivity_ViewBinding(VodActivity target, View source) {
    this.target = target;

    // Each lookup throws if the view is absent or of another type, naming the field in the
    // message, so a layout without these ids fails at bind time rather than later.
    target.playerView = Utils.findRequiredViewAsType(source, R.id.player_view, "field 'playerView'", PlayerView.class);
    target.btnPause = Utils.findRequiredViewAsType(source, R.id.exo_pause, "field 'btnPause'", Button.class);
    target.imageBackground = Utils.findRequiredViewAsType(source, R.id.imageBackground, "field 'imageBackground'", ImageView.class);
    target.movieNameTxtView = Utils.findRequiredViewAsType(source, R.id.md_movie_name, "field 'movieNameTxtView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.exo_ffwd, "method 'onffwdClicked'");
    ffwdButton = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap seeks once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onffwdClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.exo_rew, "method 'onRewClicked'");
    rewButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
       public void doClick(View p0) {
        target.onRewClicked();
       }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    VodActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, VodActivity code that reads these fields sees null.
    target.playerView = null;
    target.btnPause = null;
    target.imageBackground = null;
    target.movieNameTxtView = null;

    ffwdButton.setOnClickListener(null);
    ffwdButton = null;
    rewButton.setOnClickListener(null);
    rewButton = null;
  }
}
