/*
 * Supplies list rows for categories, each showing the category's name and id, and reuses a tagged
 * recycled row when one is offered.
 */
package com.britetro.alwan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetro.alwan.R;
import com.britetro.alwan.models.Category;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

    private List<Category> items;
    private LayoutInflater inflater = null;
    private Category item;
    private Context context;
    /**
     * Shared across calls like item; it refers to the row bound most recently.
     */
    GroupHolder holder;

    class GroupHolder {

        TextView numberView;
        TextView nameView;

        public GroupHolder(View v){
            numberView = v.findViewById(R.id.group_num);
            nameView= v.findViewById(R.id.group_name);
        }
    }

    public GroupAdapter(Context context, List<Category> items){
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // The list must be non-null; its size is the row count.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views without a holder tag are inflated anew from live_group_item and tagged with a
        // fresh GroupHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.live_group_item, null);
            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (GroupHolder) convertView.getTag();
        item = (Category) getItem(position);
        holder.nameView.setText(item.getName());
        holder.numberView.setText(item.getId());
        return convertView;
    }
}
