package com.owen.tvrecyclerview.widget;

import android.view.View;

/**
 * Stand-in for the TvRecyclerView library's item listener: a click on an item and the move of
 * focus onto an item. Both do nothing until overridden.
 */
public class SimpleOnItemListener {

    public void onItemClick(TvRecyclerView parent, View itemView, int position) {
    }

    public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
    }
}
