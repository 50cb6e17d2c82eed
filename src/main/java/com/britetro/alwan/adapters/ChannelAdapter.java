/*
 * Supplies list rows for stream items. Each row shows a three-digit position number, the title, an
 * image loaded with Glide, and two icons whose visibility comes from the shared database helper.
 * getView reuses a recycled row when it carries a ChannelHolder tag, otherwise inflates a new one,
 * then binds the item at that position.
 */
package com.britetro.alwan.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.alwan.R;
import com.britetro.alwan.models.StreamItem;
import com.britetro.alwan.utils.AppConfig;

import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends BaseAdapter {

    /**
     * holder and item are overwritten on every getView call and only hold the row being bound.
     */
    ChannelHolder holder;

    private List<StreamItem> items = null;
    private LayoutInflater inflater = null;
    private StreamItem item;
    private Context context;

    class ChannelHolder {

        TextView nameView;
        TextView numberView;
        ImageView menuIcon;
        ImageView favIcon;
        ImageView lockIcon;

        public ChannelHolder(View v) {
            nameView = v.findViewById(R.id.chnl_name);
            numberView = v.findViewById(R.id.chnl_num);
            menuIcon = v.findViewById(R.id.chnl_menu);
            favIcon = v.findViewById(R.id.chnl_fav);
            lockIcon = v.findViewById(R.id.chnl_lock);
        }
    }

    public ChannelAdapter(Context context, List<StreamItem> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
    }

    public StreamItem getChannelAt(int index) {
        // A null list gives null; an index outside the list still throws from List.get.
        if (items == null)
            return null;

        return items.get(index);
    }

    @Override
    public int getCount() {
        if (items.size() == 0)
            return 0;

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it carries a holder tag; any other view is replaced
        // by a fresh inflation.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.live_item, null);
            holder = new ChannelHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ChannelHolder) convertView.getTag();

        item = (StreamItem) getItem(position);
        try {
            RequestOptions options = new RequestOptions().fitCenter().override(100, 100).placeholder(R.drawable.app_logo)
                    .error(R.drawable.app_logo);
            Glide.with(context).load(item.getImage()).apply(options).into(holder.menuIcon);
        } catch (Exception ignored) {
        }

        // Position 4 shows as "005"; Locale.ENGLISH keeps the digits ASCII whatever the device
        // language.
        holder.numberView.setText(String.format(Locale.ENGLISH, "%03d", position + 1));
        holder.nameView.setText(item.getTitle());

        // Both icons are set on every bind because rows are recycled and would otherwise keep the
        // previous item's state; the helper is asked with flag 1 for the fav icon and 2 for the
        // lock icon.
        if (AppConfig.dbHelper.hasFavourite(item, 1))
            holder.favIcon.setVisibility(View.VISIBLE);
        else holder.favIcon.setVisibility(View.GONE);

        if (AppConfig.dbHelper.hasFavourite(item, 2))
            holder.lockIcon.setVisibility(View.VISIBLE);
        else holder.lockIcon.setVisibility(View.GONE);

        return convertView;
    }
}
