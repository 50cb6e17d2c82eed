/*
 * Shows a list of Movie objects in a RecyclerView. Each row is inflated from the movie_item layout
 * into a MovieViewHolder. The row is then filled with the movie's title and, for MOVIE entries
 * only, an image loaded with Glide. The untyped adapter callbacks onCreateViewHolder and
 * onBindViewHolder pass the work to createMovieViewHolder and bindViewHolder, which use the
 * concrete holder type. The list given to the constructor is stored by reference and is used by
 * both getItemCount and getItem.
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
import com.britetro.alwan.models.Movie;

import java.util.List;

public class MovieAdapter2 extends RecyclerView.Adapter {

    /**
     * Must be non-null by the time the view asks for its count, because getItemCount calls size()
     * on it directly.
     */
    private List<Movie> movies = null;
    private LayoutInflater inflater;
    /**
     * Kept so that bindViewHolder can start Glide requests tied to it.
     */
    private Context context;

    public MovieAdapter2(Context context, List<Movie> movies) {

        this.inflater = LayoutInflater.from(context);
        this.movies = movies;
        this.context = context;
    }

    @NonNull
    public MovieViewHolder createMovieViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.movie_item, parent, false);
        return new MovieViewHolder(view);
    }

    public Object getItem(int position) {
        return movies.get(position);
    }

    /**
     * Sets the icon to the no_image drawable first because holders are reused; without this, a
     * MENU row could keep the picture of a movie that was bound to the same holder earlier. The
     * movie's type must be set, because a switch on a null enum throws NullPointerException.
     */
    public void bindViewHolder(MovieViewHolder viewHolder, int position) {
        Movie movie = (Movie) getItem(position);
        viewHolder.icon.setImageResource(R.drawable.no_image);
        Movie.MediaType mediaType = movie.getType();

        switch (mediaType){

            case MOVIE:
                try {
                    // Scales the image to fit a 300 by 250 box and shows no_image while loading
                    // and on error. It also keeps both the source and the resized image in the
                    // disk cache.
                    RequestOptions options = new RequestOptions()
                            .fitCenter()
                            .override(300, 250)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH);

                    Glide.with(context).load(movie.getImage()).apply(options).into(viewHolder.icon);
                }catch (Exception e) {
                    // the placeholder image stays when loading fails
                }
                break;
            case MENU:
                break;
        }

        viewHolder.name.setText(movie.getTitle());

    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MovieViewHolder)holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMovieViewHolder(parent, viewType);
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;

        public MovieViewHolder(View itemView) {
            super(itemView);

            // Looks up both views once for each inflated row; the movie_item layout must contain
            // movie_icon and movie_name.
            icon = itemView.findViewById(R.id.movie_icon);
            name = itemView.findViewById(R.id.movie_name);

        }

    }
}
