/*
 * Shows the StreamItem list held in AppConfig.favourites as a grid. Clicking an item opens
 * VodActivity with AppConfig.onDemandType, the title, the image and a timeshift link built from
 * the item's id. Selecting an item scales the shared focus border with a 5dp corner radius, and
 * focus changes on the grid toggle the border's visibility. Everything is set up once per created
 * view in onViewCreated.
 */
package com.britetro.alwan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.format.DateFormat;
import android.view.View;

import butterknife.BindView;

import com.britetro.alwan.R;
import com.britetro.alwan.VodActivity;
import com.britetro.alwan.adapters.MovieAdapter;
import com.britetro.alwan.utils.AppConfig;
import com.britetro.alwan.utils.UrlBuilder;
import com.britetro.alwan.models.StreamItem;
import com.britetro.alwan.utils2.DimensionConverter;
import com.britetro.alwan.utils2.SpanCountCalculator;
import com.owen.tvrecyclerview.widget.SimpleOnItemListener;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * 点播影片
 */
public class OnDemandFragment extends BaseGridFragment {

    @BindView(R.id.movies_list_recycler)
    TvRecyclerView mRecyclerView;

    private MovieAdapter vodAdapter;

    /**
     * This points at AppConfig.favourites itself, not a copy, and the same list goes to
     * MovieAdapter.
     */
    private List<StreamItem> vods;

    /**
     * Builds a timeshift URL that starts 20 hours before the moment of the call.
     */
    private String buildLink(String id){
        // The Calendar's time zone has no effect on the epoch milliseconds read next; only the
        // formatting step below applies a time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
        Long unix_time = calendar.getTime().getTime();
        // 20000 × 3600 = 72,000,000 ms, i.e. 20 hours.
        Long otherTime = unix_time - 20000*3600;
        // Formatting uses the device's default time zone, and kk is the 1 to 24 hour of day; for
        // example, 15:30 local now gives 19:30 on the previous day, written with the pattern's ':'
        // and '-' separators.
        final CharSequence s = DateFormat.format("yyyy-MM-dd:kk-mm", new Date(otherTime));
        return UrlBuilder.buildTimeshiftUrl(id, s.toString(), "1200");
    }

    private void setupListeners() {
        attachScrollListener(mRecyclerView);
        mRecyclerView.setOnItemListener(new SimpleOnItemListener() {
            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                Intent play = new Intent(getActivity(), VodActivity.class);
                play.putExtra("type", AppConfig.onDemandType);
                play.putExtra("name", vods.get(position).getTitle());
                play.putExtra("image", vods.get(position).getImage());
                // The link is built at click time, so the 20-hour offset counts back from the
                // click, not from when the list was shown.
                play.putExtra("link", buildLink(vods.get(position).getId()));
                startActivity(play);
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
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

    @Override public int getLayoutId() {
        return R.layout.ondemand_fragment;
    }

    /**
     * The adapter, layout manager and fixed size are set up only on the first call for each
     * created view. Later calls only notify the adapter of changes.
     */
    public void showVods(List<StreamItem> movies) {
        // The first call for each created view builds the adapter and grid layout; getAdapter is
        // null again after a new view is created.
        if (mRecyclerView.getAdapter() == null) {
            vodAdapter = new MovieAdapter(getContext(), movies);

            // 计算列数
            int spanCount = SpanCountCalculator.calculateSpanCount(
                Objects.requireNonNull(getContext()));

            // 设置RecyclerView属性
            mRecyclerView.setHasFixedSize(true);

            // 创建GridLayoutManager
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setAdapter(vodAdapter);
        } else {
            // The refresh only works if the list the adapter holds was changed in place, since the
            // movies parameter is ignored here.
            vodAdapter.notifyDataSetChanged();
        }

    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        // Spacing is set before showVods so it is in place before the first layout.
        mRecyclerView.setSpacingWithMargins(10, 10);
        vods = AppConfig.favourites;
        showVods(vods);
    }
}
