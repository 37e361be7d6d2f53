/*
 * Supplies rows for an Android list view from a list of Firmware objects, each row showing the
 * firmware name, its version prefixed with "Ver." and an update-now text. Rows are inflated once
 * and then reused through a holder stored in the view tag. A tap on the update-now text is passed
 * to the supplied OnClickListener along with the row position.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calralor.R;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.Firmware;

import java.util.List;

public class FirmwareAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Firmware> firmwareList = null;
    public Context context;
    private OnClickListener onClickListener;

    public FirmwareAdapter(List<Firmware> list, OnClickListener onClickListener, Context context) {
        this.firmwareList = list;
        this.onClickListener = onClickListener;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Replaces the backing list and calls notifyDataSetChanged so the list view asks again for
     * getCount and getView; the list must not be null because getCount calls size on it.
     */
    public void setDataSet(List<Firmware> list) {
        this.firmwareList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return firmwareList.size();
    }

    @Override
    public Firmware getItem(int position) {
        return firmwareList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // is unchanged.
        return position;
    }

    /**
     * Caches the three TextViews found in a row so that reused rows skip findViewById.
     */
    class Viewholder {
        TextView versionText, nameText, updateNowText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final Viewholder viewHolder;

        // A null convertView means no row is available for reuse, so one is inflated and its
        // holder attached with setTag; otherwise the holder from the earlier inflation is read
        // back.
        if (convertView == null) {
            viewHolder = new Viewholder();
            rowView = inflater.inflate(R.layout.firmware_list_item, parent, false);
            viewHolder.nameText = rowView.findViewById(R.id.idTvFirmwareName);
            viewHolder.versionText = rowView.findViewById(R.id.idTvFirmwareVersion);
            viewHolder.updateNowText = rowView.findViewById(R.id.idTvUpdateNow);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (Viewholder) convertView.getTag();

        }
        viewHolder.nameText.setText(firmwareList.get(position).getName());
        viewHolder.versionText.setText("Ver." + firmwareList.get(position).getVersion());

        // A new listener is set on each bind and replaces the one from the row's earlier position,
        // so a reused row reports the position it now shows; the second argument is always false
        // here.
        viewHolder.updateNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(position, false, view);
            }
        });
        return rowView;
    }
}
