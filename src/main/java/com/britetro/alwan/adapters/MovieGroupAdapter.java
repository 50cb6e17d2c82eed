/*
 * Feeds a RecyclerView with series items, each shown with its name and cover image, using the
 * movie_item layout and the same Glide options as the movie posters. Creation and binding go
 * through createHolder and bindHolder, which build and expect a MovieGroupHolder.
 */
package com.britetro.alwan.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.alwan.R;
import com.britetro.alwan.models.SeriesItem;

import java.util.List;

public class MovieGroupAdapter extends RecyclerView.Adapter {

    private List<SeriesItem> items = null;
    private LayoutInflater inflater;
    /**
     * Overwritten by each bindHolder call; it only holds the item being bound.
     */
    private SeriesItem item;
    private Context context;

    public MovieGroupAdapter(Context context, List<SeriesItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @NonNull
    public MovieGroupHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.movie_item, parent, false);
        return new MovieGroupHolder(view);
    }

    /**
     * Returns Object, so bindHolder casts it back to SeriesItem.
     */
    public Object getItemAt(int position) {
        return items.get(position);
    }

    public void bindHolder(MovieGroupHolder view, int position) {
        item = (SeriesItem) getItemAt(position);
        view.nameView.setText(item.getName());

        // Covers load at 300 by 250 with high priority and full disk caching; the no_image
        // placeholder fills the icon while loading or on error.
        RequestOptions options = new RequestOptions().fitCenter().override(300, 250).placeholder(R.drawable.no_image)
                .error(R.drawable.no_image).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH);

        Glide.with(context).load(item.getCover()).apply(options).into(view.iconView);
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list, unlike MovieAdapter's null check.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MovieGroupHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class MovieGroupHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView iconView;

        public MovieGroupHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.movie_name);
            iconView = v.findViewById(R.id.movie_icon);
        }
    }
}
