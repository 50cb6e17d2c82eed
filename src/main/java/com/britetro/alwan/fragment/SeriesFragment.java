/*
 * Shows a list of series groups beside a grid of series, using the same layout as the movies
 * screen. On view creation it wires listeners and loads AppConfig.seriesGroups with the first
 * group's series shown. Picking another group refills the one shared series list and refreshes the
 * grid. Clicking an item opens SeriesDetailsActivity with nine upper-case extras describing the
 * series. Unlike the other grids, spacing is set inside showSeries on its first call for each
 * view.
 */
package com.britetro.alwan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnItemClick;

import com.britetro.alwan.R;
import com.britetro.alwan.SeriesDetailsActivity;
import com.britetro.alwan.adapters.LockedGroupAdapter;
import com.britetro.alwan.adapters.MovieGroupAdapter;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.models.SeriesItem;
import com.britetro.alwan.utils2.DimensionConverter;
import com.britetro.alwan.utils2.SpanCountCalculator;
import com.owen.tvrecyclerview.widget.SimpleOnItemListener;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SeriesFragment extends BaseGridFragment {

    @BindView(R.id.movies_list_recycler)
    TvRecyclerView mRecyclerView;

    private MovieGroupAdapter seriesAdapter;

    /**
     * One list instance for the fragment's life: it is handed to MovieGroupAdapter on the first
     * showSeries call, and later group changes clear and refill it in place.
     */
    private List<SeriesItem> series = new ArrayList<>();

    @BindView(R.id.group_list)
    ListView listView;

    private LockedGroupAdapter groupAdapter;

    private void setupListeners() {
        attachScrollListener(mRecyclerView);
        mRecyclerView.setOnItemListener(new SimpleOnItemListener() {
            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                Intent play = new Intent(getActivity(), SeriesDetailsActivity.class);
                // Each extra is read from the same position in series, so the grid's positions
                // must match the list order.
                play.putExtra("ID", series.get(position).getSeriesId());
                play.putExtra("NAME", series.get(position).getName());
                play.putExtra("COVER", series.get(position).getCover());
                play.putExtra("PLOT", series.get(position).getPlot());
                play.putExtra("CAST", series.get(position).getCast());
                play.putExtra("DIRECTOR", series.get(position).getDirector());
                play.putExtra("GENRE", series.get(position).getGenre());
                play.putExtra("DATE", series.get(position).getReleaseDate());
                play.putExtra("RATING", series.get(position).getRating());
                startActivity(play);
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                // The corner radius here is 10dp, twice the 5dp used by the movies and on-demand
                // grids, with the same 1.1 scale.
                float density = DimensionConverter.getInstance().dpToPx(10f); // 圆角半径
                applyFocusScale(itemView, 1.1f,density); // 放大1.1倍
            }
        });
        // 监听RecyclerView的焦点变化
        mRecyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 根据底层RecyclerView的焦点状态控制焦点管理器的显示
                focusManager.setVisible(hasFocus);
            }
        });
    }

    private void loadGroups(List<MediaGroup> groups) {
        groupAdapter = new LockedGroupAdapter(getContext(), groups);
        listView.setAdapter(groupAdapter);
        // The first group is shown on open; onGroupItemClick replaces it later by the same
        // clear-and-refill steps.
        MediaGroup group = groupAdapter.getGroupAt(0);
        series.clear();
        series.addAll(group.getSeries());
        showSeries(series);
    }

    @Override public int getLayoutId() {
        // This reuses the movies layout, so the recycler and group list ids bound by
        // SeriesFragment_ViewBinding come from it.
        return R.layout.movies_fragment;
    }

    public void showSeries(List<SeriesItem> series) {
        // Spacing, fixed size, layout manager and adapter are applied only on the first call for
        // each created view. Later calls only notify the adapter.
        if (mRecyclerView.getAdapter() == null) {
            // On this first call per view, spacing of 10 in each direction is also applied, which
            // the movies and on-demand grids do in onViewCreated instead.
            seriesAdapter = new MovieGroupAdapter(getContext(), series);

            // 计算列数
            int spanCount = SpanCountCalculator.calculateSpanCount(
                Objects.requireNonNull(getContext()));

            // 设置RecyclerView属性
            mRecyclerView.setSpacingWithMargins(10,10);
            mRecyclerView.setHasFixedSize(true);

            // 创建GridLayoutManager
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setAdapter(seriesAdapter);
        } else {
            // The parameter is ignored on this path; the caller must already have refilled the
            // list the adapter was built with.
            seriesAdapter.notifyDataSetChanged();
        }

    }

    /**
     * SeriesFragment_ViewBinding wires this to the group ListView, and position is the clicked
     * row's index in groupAdapter.
     */
    @OnItemClick(R.id.group_list) public void onGroupItemClick(AdapterView<?> parent, int position) {
        MediaGroup group = groupAdapter.getGroupAt(position);
        series.clear();
        series.addAll(group.getSeries());
        showSeries(series);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        // Unlike MoviesFragment, spacing is not set here because showSeries applies it on its
        // first call.
        loadGroups(AppConfig.seriesGroups);

    }
}
