/*
 * Connects MainActivity's five menu buttons, found by id in the source view, to their click
 * handlers. Each button gets a DebouncingOnClickListener, which drops further clicks until the
 * main thread has run its posted reset, so a double tap opens one screen. Each view is kept so
 * that unbind can detach its listener, and a second unbind throws.
 */
package com.britetro.alwan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View liveButton;

  private View moviesButton;

  private View seriesButton;

  private View onDemandButton;

  private View settingsButton;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The description string appears only in the error raised when btn_live is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.btn_live, "method 'onLiveClicked'");
    liveButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLiveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_movies, "method 'onMoviesClicked'");
    moviesButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoviesClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_series, "method 'onSeriesClicked'");
    seriesButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSeriesClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_onDemand, "method 'onDemandClicked'");
    onDemandButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDemandClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_settings, "method 'onSettingsClicked'");
    settingsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Guards against double unbinding; target is cleared first, so any later call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listeners drops the anonymous classes' hold on the activity.
    liveButton.setOnClickListener(null);
    liveButton = null;
    moviesButton.setOnClickListener(null);
    moviesButton = null;
    seriesButton.setOnClickListener(null);
    seriesButton = null;
    onDemandButton.setOnClickListener(null);
    onDemandButton = null;
    settingsButton.setOnClickListener(null);
    settingsButton = null;
  }
}
