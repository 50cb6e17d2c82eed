/*
 * Shows a list of media groups beside a grid of movies. On view creation it wires the click,
 * selection and focus listeners, sets grid spacing, and loads AppConfig.vodGroups with the first
 * group's movies shown. Picking another group refills the one shared movies list and refreshes the
 * grid. Clicking a movie opens MovieDetails with its title, id and stream URL. Selecting a movie
 * scales the shared focus border.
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

import com.britetro.alwan.MovieDetails;
import com.britetro.alwan.R;
import com.britetro.alwan.adapters.LockedGroupAdapter;
import com.britetro.alwan.adapters.MovieAdapter2;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.models.Movie;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.utils2.DimensionConverter;
import com.britetro.alwan.utils2.SpanCountCalculator;
import com.owen.tvrecyclerview.widget.SimpleOnItemListener;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MoviesFragment extends BaseGridFragment {

    @BindView(R.id.movies_list_recycler)
    TvRecyclerView mRecyclerView;

    private MovieAdapter2 movieAdapter;

    /**
     * One list instance for the fragment's life: it is passed to MovieAdapter2 on the first
     * showMovies call, and later group changes refill it in place instead of replacing it.
     */
    private List<Movie> movies = new ArrayList<>();

    @BindView(R.id.group_list)
    ListView listView;

    private LockedGroupAdapter groupAdapter;

    private void setupListeners() {
        attachScrollListener(mRecyclerView);
        // Item positions index straight into movies, so the grid's positions must match the list
        // the adapter was built from.
        mRecyclerView.setOnItemListener(new SimpleOnItemListener() {
            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                Intent play = new Intent(getActivity(), MovieDetails.class);
                play.putExtra("name", movies.get(position).getTitle());
                play.putExtra("id", movies.get(position).getId());
                play.putExtra("link", movies.get(position).getStreamUrl());
                startActivity(play);
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                // 5dp is converted to pixels for the border's corner radius, not a density value.
                float density = DimensionConverter.getInstance().dpToPx(5f); // 圆角半径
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
        // The first group is shown when the screen opens; any group picked later replaces it
        // through onGroupItemClick.
        MediaGroup group = groupAdapter.getGroupAt(0);
        movies.clear();
        movies.addAll(group.getMovies());
        showMovies(movies);
    }

    @Override public int getLayoutId() {
        return R.layout.movies_fragment;
    }

    public void showMovies(List<Movie> movies) {
        // The adapter, layout manager and fixed size are set up only on the first call for each
        // created view, so the span count is computed once per view. Later calls only notify the adapter.
        if (mRecyclerView.getAdapter() == null) {
            // The adapter gets the list passed in, which is the movies field in every call shown
            // here.
            movieAdapter = new MovieAdapter2(getContext(), movies);

            // 计算列数
            int spanCount = SpanCountCalculator.calculateSpanCount(
                Objects.requireNonNull(getContext()));

            // 设置RecyclerView属性
            mRecyclerView.setHasFixedSize(true);

            // 创建GridLayoutManager
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setAdapter(movieAdapter);
        } else {
            // The parameter is not used on this path: the refresh relies on the caller having
            // refilled the same list the adapter was created with, as loadGroups and
            // onGroupItemClick do.
            movieAdapter.notifyDataSetChanged();
        }

    }

    /**
     * MoviesFragment_ViewBinding wires this to the group ListView's item clicks, and position is
     * the clicked row's index in groupAdapter.
     */
    @OnItemClick(R.id.group_list) public void onGroupItemClick(AdapterView<?> parent, int position) {
        MediaGroup group = groupAdapter.getGroupAt(position);
        movies.clear();
        movies.addAll(group.getMovies());
        showMovies(movies);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        // Spacing of 10 in each direction is applied once per created view, before the adapter is
        // set.
        mRecyclerView.setSpacingWithMargins(10, 10);
        loadGroups(AppConfig.vodGroups);
    }

}
