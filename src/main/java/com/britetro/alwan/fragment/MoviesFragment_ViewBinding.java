/*
 * Binds MoviesFragment's group ListView and movie grid from the inflated view and routes the
 * list's item clicks to onGroupItemClick. unbind clears both fields and the click listener, and a
 * second unbind throws IllegalStateException.
 */
package com.britetro.alwan.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetro.alwan.R;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

public class MoviesFragment_ViewBinding implements Unbinder {
  private MoviesFragment target;

  private View groupListView;

  @UiThread
  public MoviesFragment_ViewBinding(final MoviesFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent; the text names the field and method that need
    // it, for the error message.
    view = Utils.findRequiredView(source, R.id.group_list, "field 'listView' and method 'onGroupItemClick'");
    target.listView = Utils.castView(view, R.id.group_list, "field 'listView'", ListView.class);
    // The view is kept here so unbind can remove the click listener after the fragment's field has
    // been nulled.
    groupListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onGroupItemClick(parent, position);
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.movies_list_recycler, "field 'mRecyclerView'", TvRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoviesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so any repeated unbind fails at the check above instead of
    // nulling fields twice.
    this.target = null;

    target.listView = null;
    target.mRecyclerView = null;

    ((AdapterView<?>) groupListView).setOnItemClickListener(null);
    groupListView = null;
  }
}
