/*
 * Binds a list of Device records to rows of the device_list_row layout and routes taps to one
 * shared OnClickListener. The constructor takes four things: the list, the listener, a Context
 * used for drawables and logging, and the isDisplay flag. That flag decides whether the door icon,
 * update label, shared icon and settings button are managed at all. onCreateViewHolder inflates a
 * row, and MyViewHolder looks up its views once. onBindViewHolder then fills those views from the
 * device at the given position each time a row is shown or reused.
 */
package com.calralor.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.Device;

import java.util.List;

public class MyAdapterRecyclerView extends RecyclerView.Adapter<MyAdapterRecyclerView.MyViewHolder> {
    private OnClickListener onClickListener;
    private List<Device> deviceList;
    /**
     * When false, binding hides the update label and settings button and leaves the door and
     * shared icons as they were.
     */
    public boolean isDisplay;
    public Context context;

    public MyAdapterRecyclerView(boolean isDisplay, List<Device> deviceList, OnClickListener onClickListener, Context context) {
        this.deviceList = deviceList;
        this.onClickListener = onClickListener;
        this.isDisplay = isDisplay;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView add the row itself while still
        // applying the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_row, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Returns the device at the adapter position with no bounds or null check, so callers must
     * pass a position below getItemCount.
     */
    public Device getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // A null entry still counts as a row but gets no binding, so its views keep whatever a
        // recycled holder last showed.
        if (deviceList.get(position) != null) {
            try {
                String s = deviceList.get(position).getDevice_name();

                // Upper-cases only the first character, so "garage" becomes "Garage". An empty or
                // null name is shown as empty text.
                holder.deviceName.setText(s == null || s.isEmpty() ? "" : s.substring(0, 1).toUpperCase() + s.substring(1));

                if (isDisplay) {
                    // The status string must parse as an int. A non-numeric status hides the
                    // door-status icon.
                    boolean[] booleans;
                    try {
                        booleans = Utils.getDoorStatusFrom0To7(Integer.parseInt(deviceList.get(position).getStatus()), deviceList.get(position).getGarage_count());
                    } catch (NumberFormatException e) {
                        booleans = new boolean[0];
                    }

                    // Only a three-element result counts; any other length, including the empty
                    // array from a parse failure, hides the icon. One drawable is shown when all
                    // three flags are false and the other when any flag is true.
                    if (booleans.length == 3) {


                        if (!booleans[0] && !booleans[1] && !booleans[2]) {
                            holder.doorStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.garage_10001));
                        } else {
                            holder.doorStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.garage_10040));
                        }
                        holder.doorStatusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.doorStatusIcon.setVisibility(View.GONE);
                    }

                    // An owned device gets its update label made visible here, but the block below
                    // hides it again when the device has no version entries.
                    if (deviceList.get(position).isIs_shared_device()) {
                        holder.updateLabel.setVisibility(View.GONE);
                        holder.sharedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.updateLabel.setVisibility(View.VISIBLE);
                        holder.sharedIcon.setVisibility(View.GONE);
                    }

                    holder.settingButton.setVisibility(View.VISIBLE);
                    holder.settingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The settings button, update label and row container all report the
                            // same position and false flag, so the listener tells them apart by
                            // the view passed in v.
                            onClickListener.onClick(position, false, v);
                        }
                    });

                    if (!deviceList.get(position).isIs_shared_device()) {
                        if (deviceList.get(position).getVersion() != null && deviceList.get(position).getVersion().size() > 0)
                        {
                            holder.updateLabel.setVisibility(View.VISIBLE);
                            holder.updateLabel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onClickListener.onClick(position, false, v);
                                }
                            });
                        } else {
                            holder.updateLabel.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.updateLabel.setVisibility(View.GONE);
                    holder.settingButton.setVisibility(View.GONE);
                }

                // The "loading" marker takes precedence over the online flag and shows the
                // unknown-status background.
                if (deviceList.get(position).getIsTestdata().equalsIgnoreCase("loading")) {
                    holder.deviceStatus.setBackgroundResource(R.drawable.device_unknown_status);
                } else {
                    if (deviceList.get(position).is_device_online()) {
                        holder.deviceStatus.setBackgroundResource(R.drawable.device_online);
                    } else {
                        holder.deviceStatus.setBackgroundResource(R.drawable.device_ofline);
                    }
                }

                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickListener.onClick(position, false, v);
                    }
                });

            } catch (Exception e) {
                // Any exception during binding is logged in red instead of propagating, so the
                // remaining steps for that row are skipped.
                Utils.appendLog(context, "TAG", "MyAdapterRecyclerView: Device Listing Catch=" + e.toString(), AppConstant.COLOR_RED);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        if (deviceList == null) {
            return 0;
        } else {
            return deviceList.size();
        }
    }

    /**
     * Holds the row's views, found once at creation, so binding does not repeat findViewById on
     * every scroll.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName, deviceStatus;
        ImageView doorStatusIcon, sharedIcon, settingButton;
        TextView updateLabel;
        LinearLayout container;

        public MyViewHolder(View itemView) {
            super(itemView);
            deviceName     = itemView.findViewById(R.id.idTvDeviceName);
            deviceStatus   = itemView.findViewById(R.id.idTvDeviceStatus);
            container      = itemView.findViewById(R.id.idRlContainer);
            updateLabel    = itemView.findViewById(R.id.idBtnUpdateLabel);
            sharedIcon     = itemView.findViewById(R.id.idIvIdDeviceShared);
            settingButton  = itemView.findViewById(R.id.idIvDeviceSetting);
            doorStatusIcon = itemView.findViewById(R.id.idIvDoorStatus);
        }
    }
}
