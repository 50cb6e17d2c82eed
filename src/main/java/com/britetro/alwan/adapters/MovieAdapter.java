/*
 * Feeds a RecyclerView with stream items, each shown as a poster and a title. onCreateViewHolder
 * and onBindViewHolder delegate to createHolder and bindHolder; the cast in onBindViewHolder holds
 * because createHolder is the only source of holders.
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
import com.britetro.alwan.models.StreamItem;

import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter {

    public class MovieHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        public MovieHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.movie_icon);
            nameView = v.findViewById(R.id.movie_name);
        }
    }

    private List<StreamItem> items = null;
    private LayoutInflater inflater;
    private Context context;

    public MovieAdapter(Context context, List<StreamItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @NonNull
    public MovieHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent supplies layout params while RecyclerView does the
        // attaching.
        View view = inflater.inflate(R.layout.movie_item, parent, false);
        return new MovieHolder(view);
    }

    public void bindHolder(MovieHolder v, int position) {
        StreamItem item = items.get(position);

        // Resetting the icon first keeps a recycled holder from showing the previous poster before
        // the new load begins.
        v.iconView.setImageResource(R.drawable.no_image);

        try {
            // Posters are sized to 300 by 250 at high priority; the DiskCacheStrategy.ALL option is
            // applied to every load.
            RequestOptions options = new RequestOptions().fitCenter().override(300, 250).placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH);
            Glide.with(context).load(item.getImage()).apply(options).into(v.iconView);
        } catch (Exception ignored) {
        }

        v.nameView.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty grid rather than an exception.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast matches the holder type made in createHolder.
        bindHolder((MovieHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
