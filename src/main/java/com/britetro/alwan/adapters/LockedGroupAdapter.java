/*
 * Supplies list rows for media groups, numbering each from 1, showing its title, and showing a
 * lock icon when the shared database helper reports the group. It uses the same live_group_item
 * layout as GroupAdapter, plus the lock view.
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

import com.britetro.alwan.R;
import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.utils.AppConfig;

import java.util.List;

public class LockedGroupAdapter extends BaseAdapter {

    private List<MediaGroup> items;
    private LayoutInflater inflater = null;
    private MediaGroup item;
    private Context context;

    LockedGroupHolder holder;

    class LockedGroupHolder {

        TextView nameView, numberView;
        ImageView lockIcon;

        public LockedGroupHolder(View v) {
            nameView = v.findViewById(R.id.group_name);
            numberView = v.findViewById(R.id.group_num);
            // getView calls setVisibility on this view, so live_group_item must contain chnl_lock.
            lockIcon = v.findViewById(R.id.chnl_lock);
        }
    }

    public LockedGroupAdapter(Context context, List<MediaGroup> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
    }

    /**
     * Returns null for a null list; out-of-range indexes throw.
     */
    public MediaGroup getGroupAt(int index){
        if(items == null)
            return  null;

        return items.get(index);
    }
    @Override
    public int getCount() {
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
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.live_group_item, null);
            holder = new LockedGroupHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (LockedGroupHolder) convertView.getTag();

        item = (MediaGroup) getItem(position);

        // Unpadded, unlike ChannelAdapter: position 0 shows "1" and position 11 shows "12".
        holder.numberView.setText(String.format("%d", position + 1));
        holder.nameView.setText(item.getTitle());

        // Visibility is set both ways on every bind because recycled rows carry the last group's
        // state.
        if (AppConfig.dbHelper.hasGroup(item))
            holder.lockIcon.setVisibility(View.VISIBLE);
        else
            holder.lockIcon.setVisibility(View.GONE);

        return convertView;
    }
}
