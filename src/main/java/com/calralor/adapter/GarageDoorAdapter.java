/*
 * Supplies rows for an Android list view from a list of Garage objects, with each row showing only
 * the garage name. Rows come from the device_list_item layout and are reused through a holder kept
 * in the view tag.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calralor.R;
import com.calralor.model.Garage;

import java.util.List;

public class GarageDoorAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Garage> propertyList = null;
    public Context context;

    public GarageDoorAdapter(List<Garage> list, Context context) {
        this.propertyList = list;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Swaps only the backing list reference; getCount and getView read the new list the next time
     * the list view calls them.
     */
    public void setUserList(List<Garage> list) {
        this.propertyList = list;
    }

    @Override
    public int getCount() {
        return propertyList.size();
    }

    @Override
    public Garage getItem(int position) {
        return propertyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows an item only while the list order stays
        // fixed.
        return position;
    }

    class Viewholder {
        TextView nameText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final Viewholder viewHolder;

        // With no row to reuse, a row is inflated and its holder tagged onto it; otherwise the
        // holder saved on the reused row is read back.
        if (convertView == null) {
            viewHolder = new Viewholder();
            rowView = inflater.inflate(R.layout.device_list_item, parent, false);
            viewHolder.nameText = rowView.findViewById(R.id.idTvName);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (Viewholder) convertView.getTag();

        }
        // The name is set on every call because a reused row still shows the text of the garage it
        // displayed before.
        viewHolder.nameText.setText(propertyList.get(position).getGarageName());

        return rowView;
    }
}
