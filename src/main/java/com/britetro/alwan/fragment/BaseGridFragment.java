/*
 * Base fragment for the grid screens. It inflates the layout that the subclass names and binds its
 * views with ButterKnife, then releases them in onDestroyView. In onAttach it takes a shared
 * FocusBorder from the host activity. It keeps one scroll listener on at most one RecyclerView at
 * a time. That listener writes scroll state, first visible position and child count into three
 * TextViews, and each update returns early while its TextViews are null. Subclasses call
 * attachScrollListener and applyFocusScale from their own setup after the view exists.
 */
package com.britetro.alwan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.owen.focus.FocusBorder;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

public abstract class BaseGridFragment extends Fragment {

    private Unbinder unbinder;

    private RecyclerView attachedRecycler;
    /**
     * There is a single listener instance per fragment, so attachScrollListener can remove it by
     * reference when it moves it to another RecyclerView.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            updateScrollState(newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // This cast requires every RecyclerView passed to attachScrollListener to be a
            // TvRecyclerView; a plain RecyclerView would throw ClassCastException on the first
            // scroll.
            updatePositionText((TvRecyclerView) recyclerView);
        }
    };

    /**
     * Maps the three RecyclerView scroll-state constants to labels, with the settling state shown
     * as "Flinging" and any other value as "Undefined".
     */
    private void updateScrollState(int newState) {
        if (scrollStateText == null) {
            return;
        }

        String text;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                text = "Idle";
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                text = "Dragging";
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                text = "Flinging";
                break;
            default:
                text = "Undefined";
        }
        scrollStateText.setText(text);
    }

    private TextView scrollStateText;
    private TextView firstItemText;
    private TextView countText;


    /**
     * Layout resource that onCreateView inflates; each subclass returns its own.
     */
    public abstract int getLayoutId();


    /**
     * This is null unless the host activity implements FocusManagerHost; applyFocusScale does
     * nothing in that case.
     */
    protected FocusBorder focusManager;

    /**
     * 附加滚动监听器
     *
     * @param recyclerView 需要监听的RecyclerView
     */
    protected void attachScrollListener(RecyclerView recyclerView) {
        // The identity check makes re-attaching the same view a no-op, so the listener is never
        // added twice. Passing a different view moves the listener off the old one, and a null
        // argument throws at addOnScrollListener.
        if (attachedRecycler != recyclerView) {
            if (attachedRecycler != null) {
                attachedRecycler.removeOnScrollListener(scrollListener);
            }
            recyclerView.addOnScrollListener(scrollListener);
            attachedRecycler = recyclerView;
        }

    }

    /**
     * 应用焦点缩放效果
     *
     * @param itemView         列表项视图
     * @param scale            缩放比例
     * @param cornerRadiusPx   圆角半径（像素）
     */
    protected void applyFocusScale(View itemView, float scale, float cornerRadiusPx) {
        if (focusManager != null) {
            // The same factor is used on both axes, so 1.1 enlarges the focus border by 10% in
            // width and height, with the given corner radius in pixels.
            focusManager.onFocus(itemView, FocusBorder.OptionsFactory.get(scale, scale, cornerRadiusPx));
        }
    }

    private void updatePositionText(TvRecyclerView recyclerView) {
        if (firstItemText == null || countText == null) {
            return;
        }

        // getChildCount counts the child views currently laid out, not the adapter's items, so
        // "Count" reflects the visible rows and not the size of the data.
        int totalItemCount = recyclerView.getChildCount();
        int firstVisibleItemPosition = recyclerView.getFirstVisiblePosition();

        firstItemText.setText("First: " + firstVisibleItemPosition);

        countText.setText("Count: " + totalItemCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is already available in onAttach, so a host implementing FocusManagerHost
        // supplies the shared border before any view is created.
        if (getActivity() instanceof FocusManagerHost) {
            focusManager = ((FocusManagerHost) getActivity()).getFocusManager();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(getLayoutId(), container, false);
        // ButterKnife binds the runtime subclass, so fields such as MoviesFragment's @BindView
        // members are filled here through that class's generated _ViewBinding.
        unbinder = ButterKnife.bind(this, result);
        return result;
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the bound view fields before the view is torn down; the binding classes
        // throw if unbind runs a second time.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows "Idle" before any scroll event arrives; subclasses must call super first so this
        // runs.
        updateScrollState(RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * 焦点管理器宿主接口
     */
    public interface FocusManagerHost {
        /**
         * 获取焦点管理器
         */
        FocusBorder getFocusManager();
    }
}
