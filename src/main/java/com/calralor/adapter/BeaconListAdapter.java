/*
 * Gives BeaconBaseAdapter the row layout and the row filling for BeaconInfo items.
 * createViewHolder inflates a row and wraps its four text views in a BeaconHolder. bindViewHolder
 * casts the holder back and writes the item at that position into it, so both methods must agree
 * on the holder type.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calralor.R;
import com.calralor.model.mokobeacon_model.BeaconInfo;

/**
 * One row per scanned beacon: name and signal, MAC, then UUID, major, minor and battery.
 */
public class BeaconListAdapter extends BeaconBaseAdapter<BeaconInfo> {

    public BeaconListAdapter(Context context) {
        super(context);
    }

    @Override
    protected ViewHolder createViewHolder(int position, LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned row to the parent itself.
        return new BeaconHolder(inflater.inflate(R.layout.list_item_beacon, parent, false));
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder viewHolder, View convertView, ViewGroup parent) {
        // The cast holds only because createViewHolder always returns a BeaconHolder.
        BeaconHolder holder = (BeaconHolder) viewHolder;
        BeaconInfo beaconInfo = getItem(position);
        // A beacon that advertises no name shows "Unknown".
        holder.nameText.setText(beaconInfo.name == null ? "Unknown" : beaconInfo.name);
        holder.rssiText.setText(context.getString(R.string.beacon_rssi, beaconInfo.rssi));
        holder.macText.setText(beaconInfo.mac);
        // The beacon_detail format takes its four arguments in this order: uuid, major, minor,
        // battery. Its placeholders must follow the same order.
        holder.detailText.setText(context.getString(R.string.beacon_detail, beaconInfo.uuid, beaconInfo.major,
                beaconInfo.minor, beaconInfo.batteryPower));
    }

    static class BeaconHolder extends ViewHolder {
        /**
         * Looked up once when the row is inflated, so each bind only sets text.
         */
        TextView nameText, rssiText, macText, detailText;

        BeaconHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.idTvBeaconName);
            rssiText = itemView.findViewById(R.id.idTvBeaconRssi);
            macText = itemView.findViewById(R.id.idTvBeaconMac);
            detailText = itemView.findViewById(R.id.idTvBeaconDetail);
        }
    }
}
