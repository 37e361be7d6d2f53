/*
 * Shows a list of Bluetooth devices, one text row per device giving its name and address. The list
 * passed to the constructor or to setUserList is read directly on each count and bind. Rows are
 * recycled through a holder stored in the view's tag.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calralor.R;
import com.calralor.model.BDevice;

import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {
    public Context context;
    private LayoutInflater inflater;

    private List<BDevice> propertyList = null;
    class Viewholder {
        TextView nameText;
    }
    public BluetoothDeviceAdapter(List<BDevice> persons, Context context) {
        super();
        this.propertyList = persons;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public void setUserList(List<BDevice> propertyList){
        // Replaces the list without notifying, so the caller must call notifyDataSetChanged for
        // the change to appear.
        this.propertyList = propertyList;
    }

    @Override
    public int getCount() {
        return propertyList.size();
    }
    @Override
    public BDevice getItem(int position) {
        return propertyList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Viewholder holder;
        // A new row is inflated and its text view is looked up once and cached in the tag;
        // recycled rows reuse that cached view.
        if (view==null){
            holder=new Viewholder();
            view=inflater.inflate(R.layout.device_list_item,  parent, false);
            holder.nameText=view.findViewById(R.id.idTvName);
            view.setTag(holder);
        }
        else {
            holder=(Viewholder)view.getTag();
        }
        // The row text is the name and the address joined by one space, read from the item at this
        // position.
        holder.nameText.setText(propertyList.get(position).getName()+" "+propertyList.get(position).getAddress());
        return view;
    }

}
