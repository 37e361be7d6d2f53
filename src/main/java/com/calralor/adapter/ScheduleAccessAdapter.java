/*
 * Lists scheduled access windows in a RecyclerView, one row per ScheduleAccess. Each row has a
 * repeat marker, a capitalised schedule label, a time range or full-day text, and an on/off
 * switch. The adapter keeps its own list, which can be edited by index. Switch changes and delete
 * or edit clicks are all reported through one OnItemClickListener with the view, the record id and
 * the position. Times are shifted from stored seconds by an offset read from Realm for the
 * record's device.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.R;
import com.calralor.interfaces.OnItemClickListener;
import com.calralor.model.ScheduleAccess;
import com.calralor.utility.Utility;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAccessAdapter extends RecyclerView.Adapter<ScheduleAccessAdapter.MyViewHolder> {

    /**
     * Starts as the adapter's own ArrayList, filled from the constructor argument. setDateSet
     * later replaces it with the caller's list itself.
     */
    private List<ScheduleAccess> scheduleAccessList = new ArrayList<>();
    private OnItemClickListener listener;
    private Context context;
    private Realm realm;

    public ScheduleAccessAdapter(Realm realm, Context context, List<ScheduleAccess> accesses, OnItemClickListener onItemClickListener) {
        this.realm = realm;
        this.context = context;
        scheduleAccessList.addAll(accesses);
        listener = onItemClickListener;
    }

    /**
     * Only edits the list; this method makes no notify call.
     */
    public void removeItem(int position) {
        scheduleAccessList.remove(position);
    }

    public void addItem(ScheduleAccess scheduleAccess) {
        scheduleAccessList.add(scheduleAccess);
        notifyItemInserted(scheduleAccessList.size() - 1);
    }


    public ScheduleAccess getItem(int position) {
        return scheduleAccessList.get(position);
    }


    /**
     * Removing and then inserting at the same index keeps every other row's position, so a single
     * change notification covers it.
     */
    public void replaceItem(ScheduleAccess scheduleAccess, int position) {
        scheduleAccessList.remove(position);
        scheduleAccessList.add(position, scheduleAccess);
        notifyItemChanged(position);
    }

    public void setDateSet(List<ScheduleAccess> schedules) {
        scheduleAccessList = schedules;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_access_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            ScheduleAccess scheduleAccess = scheduleAccessList.get(position);

            int repeatStatus = scheduleAccess.getRepeat();
            if (repeatStatus == 1) {
                holder.idIvOneTimeRepeatStatus.setVisibility(View.VISIBLE);
            } else {
                holder.idIvOneTimeRepeatStatus.setVisibility(View.GONE);
            }
            // Capitalises only the first character, so "weekly" becomes "Weekly". An empty value
            // throws here and ends in the catch below.
            holder.idTvAccessType.setText(scheduleAccess.getSchedule_date().substring(0, 1).toUpperCase() + scheduleAccess.getSchedule_date().substring(1));

            // set full day access or select between access time range
            if (scheduleAccess.getStart_time_millis() == scheduleAccess.getEnd_time_millis()) {
                holder.idTvAccessTime.setText(context.getString(R.string.full_day_access));
            } else {
                // Times are seconds from midnight. The device's time zone offset is added, then
                // the result wraps once if it passes 86400 or falls below 0. For example, 82800
                // (23:00) plus 7200 is 90000, which becomes 3600 (01:00).
                int startTime = scheduleAccess.getStart_time_millis();
                int endTime = scheduleAccess.getEnd_time_millis();
                // The offset is looked up by the record's device id on each bind, and the same
                // value is used for start and end.
                int timeZoneDiff = Utility.getTimeZoneDifferenceSeconds(this.realm, scheduleAccess.getDevice_id());
                startTime = (startTime + timeZoneDiff);
                if (startTime > (60 * 60 * 24)) {
                    startTime = startTime - (60 * 60 * 24);
                } else if (startTime < 0) {
                    startTime = startTime + (60 * 60 * 24);
                }
                endTime = (endTime + timeZoneDiff);
                if (endTime > (60 * 60 * 24)) {
                    endTime = endTime - (60 * 60 * 24);
                } else if (endTime < 0) {
                    endTime = endTime + (60 * 60 * 24);
                }
                // Hours and minutes come from integer division: 3600 gives "01:00" and 45900 gives
                // "12:45". formatDate is then given the 24-hour pattern and the 12-hour pattern
                // with marker.
                String startAmPmTime = String.format("%02d:%02d", startTime / 3600, startTime % 3600 / 60);
                String endAmPmTime = String.format("%02d:%02d", endTime / 3600, endTime % 3600 / 60);

                startAmPmTime = Utility.formatDate(startAmPmTime, "HH:mm", "hh:mm a");
                endAmPmTime = Utility.formatDate(endAmPmTime, "HH:mm", "hh:mm a");
                holder.idTvAccessTime.setText("From " + startAmPmTime + " To " + endAmPmTime);
            }
            // The old listener is removed before setChecked, because setChecked would otherwise
            // fire a listener still bound to whatever row this holder showed before.
            holder.idSwStatus.setOnCheckedChangeListener(null);
            holder.idSwStatus.setChecked(scheduleAccess.getStatus() == 1);
            holder.idSwStatus.setOnCheckedChangeListener((button, isChecked) -> {
                // Uses the row's current adapter position.
                int currentPosition = holder.getAdapterPosition();
                ScheduleAccess scheduleAccessFilt = scheduleAccessList.get(currentPosition);
                // The status is written to the list item before the listener is told, so a rebind
                // shows the new switch state.
                scheduleAccessFilt.setStatus(isChecked ? 1 : 0);
                listener.onItemClick(button, scheduleAccessFilt.getId(), currentPosition);
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public int getItemCount() {
        return scheduleAccessList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView idTvAccessType;
        private TextView idTvAccessTime;
        private Switch idSwStatus;
        private ImageView idIvEdit;
        private ImageView idIvDelete;
        private ImageView idIvOneTimeRepeatStatus;

        MyViewHolder(View view) {
            super(view);
            idTvAccessType = view.findViewById(R.id.idTvAccessType);
            idTvAccessTime = view.findViewById(R.id.idTvAccessTime);
            idSwStatus = view.findViewById(R.id.idSwStatus);
            idIvEdit = view.findViewById(R.id.idIvEdit);
            idIvDelete = view.findViewById(R.id.idIvDelete);
            idIvOneTimeRepeatStatus = view.findViewById(R.id.idIvOneTimeRepeatStatus);

            // Positions are read at click time, so delete and edit report the row's current index
            // and id. The listener tells them apart by the view.
            idIvDelete.setOnClickListener(v -> listener.onItemClick(v, scheduleAccessList.get(getAdapterPosition()).getId(), getAdapterPosition()));
            idIvEdit.setOnClickListener(v -> listener.onItemClick(v, scheduleAccessList.get(getAdapterPosition()).getId(), getAdapterPosition()));

        }
    }
}
