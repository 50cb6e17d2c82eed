/*
 * Binds OnDemandFragment's grid field from the inflated view, and unbind clears it once, throwing
 * IllegalStateException on a second call.
 */
package com.britetro.alwan.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetro.alwan.R;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

public class OnDemandFragment_ViewBinding implements Unbinder {
  private OnDemandFragment target;

  @UiThread
  public OnDemandFragment_ViewBinding(OnDemandFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.movies_list_recycler, "field 'mRecyclerView'", TvRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnDemandFragment target = this.target;
    // The target is nulled before the field, so a repeated unbind always reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
