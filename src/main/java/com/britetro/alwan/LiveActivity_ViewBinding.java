/*
 * Binds LiveActivity's view fields from a source view and routes click and long-click events on
 * the group and channel lists to the activity's handlers. The constructor performs every lookup at
 * once, and a required lookup fails if its id is absent from the layout. unbind clears the
 * target's fields and list listeners, and it may run only once per binding.
 */
package com.britetro.alwan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;

public class LiveActivity_ViewBinding implements Unbinder {
  private LiveActivity target;

  /**
   * Kept so that unbind can detach the listeners from this list later.
   */
  private View groupListView;

  private View channelListView;

  @UiThread
  public LiveActivity_ViewBinding(final LiveActivity target, View source) {
    this.target = target;

    target.playerView = Utils.findRequiredViewAsType(source, R.id.player_view, "field 'playerView'", PlayerView.class);
    target.mChannelNumber = Utils.findRequiredViewAsType(source, R.id.channelNumber, "field 'mChannelNumber'", TextView.class);
    target.mChannelName = Utils.findRequiredViewAsType(source, R.id.channelName, "field 'mChannelName'", TextView.class);
    target.mChannelGroup = Utils.findRequiredViewAsType(source, R.id.channelGroup, "field 'mChannelGroup'", TextView.class);
    target.menuLayout = Utils.findRequiredViewAsType(source, R.id.menu_layout, "field 'menuLayout'", LinearLayout.class);
    target.channelDetailsLayout = Utils.findRequiredViewAsType(source, R.id.channelDetails, "field 'channelDetailsLayout'", ConstraintLayout.class);
    View view;
    // One lookup supplies both the field and both listeners. The description string is used only
    // in the error message when the id is missing.
    view = Utils.findRequiredView(source, R.id.chn_group_list, "field 'mPackageListView', method 'onGroupItemClick', and method 'onLongGroupItemClick'");
    target.mPackageListView = Utils.castView(view, R.id.chn_group_list, "field 'mPackageListView'", ListView.class);
    groupListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the adapter view and the position reach the activity; the row view and the id are
        // dropped.
        target.onGroupItemClick(p0, p2);
      }
    });
    ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // The handler's result is returned to the list: true consumes the long press, so no
        // ordinary click follows.
        return target.onLongGroupItemClick(p0, p2);
      }
    });
    view = Utils.findRequiredView(source, R.id.chn_list, "field 'mChannelListView', method 'onChannelItemClick', and method 'onLongChannelItemClick'");
    target.mChannelListView = Utils.castView(view, R.id.chn_list, "field 'mChannelListView'", ListView.class);
    channelListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onChannelItemClick(p0, p2);
      }
    });
    ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> p0, View p1, int p2, long p3) {
        return target.onLongChannelItemClick(p0, p2);
      }
    });
    target.mChannelImage = Utils.findRequiredViewAsType(source, R.id.imageBackground, "field 'mChannelImage'", ImageView.class);
    target.search_key = Utils.findRequiredViewAsType(source, R.id.input_key, "field 'search_key'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LiveActivity target = this.target;
    // A second unbind fails here instead of clearing fields on a target that is no longer bound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing every reference lets the activity be garbage-collected even if this binder lives
    // longer.
    target.playerView = null;
    target.mChannelNumber = null;
    target.mChannelName = null;
    target.mChannelGroup = null;
    target.menuLayout = null;
    target.channelDetailsLayout = null;
    target.mPackageListView = null;
    target.mChannelListView = null;
    target.mChannelImage = null;
    target.search_key = null;

    ((AdapterView<?>) groupListView).setOnItemClickListener(null);
    ((AdapterView<?>) groupListView).setOnItemLongClickListener(null);
    groupListView = null;
    ((AdapterView<?>) channelListView).setOnItemClickListener(null);
    ((AdapterView<?>) channelListView).setOnItemLongClickListener(null);
    channelListView = null;
  }
}
