/*
 * Shows notification settings in a RecyclerView as a flat list of group headings and checkbox
 * items. A row counts as a heading when its event_type equals its own id. Items carry their
 * heading's id as event_type, so a heading and its items share one event_type value. Clicking an
 * item toggles its tempStatus in the shared list, applies the group's "none" rule, sets the
 * heading's tempStatus from whether any item is on, and redraws the list. Binding only reads
 * titles and tempStatus from the list.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.R;
import com.calralor.interfaces.OnItemClickListener;
import com.calralor.model.NotificationSetting;

import io.reactivex.annotations.NonNull;

import java.util.List;

public class NotificationSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_HEADING_VIEW = 1;
    private static final int SUB_ITEM_ITEM_VIEW = 2;
    private final OnItemClickListener listener;
    private List<NotificationSetting> notificationSettingList;
    private Context context;

    public NotificationSettingAdapter(Context context, List<NotificationSetting> notificationSettingList, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.notificationSettingList = notificationSettingList;
        listener = onItemClickListener;
    }

    /**
     * Removes by position and animates only that row; the index must be valid in the current list.
     */
    public void removeItem(int position) {
        notificationSettingList.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Swaps in the caller's list reference and redraws all rows.
     */
    public void setDateSet(List<NotificationSetting> notificationSettingList) {
        this.notificationSettingList = notificationSettingList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        NotificationSetting notificationSetting = notificationSettingList.get(position);
        // Example: a row with id 5 and event_type 5 is a heading, and a row with id 8 and
        // event_type 5 is an item under it.
        return notificationSetting.getEvent_type() == notificationSetting.getId() ? ITEM_HEADING_VIEW : SUB_ITEM_ITEM_VIEW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case ITEM_HEADING_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_check_box_item, parent, false);
                return new HeaderItemViewHolder(view);
            case SUB_ITEM_ITEM_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_box_item, parent, false);
                return new ItemViewHolder(view);
            // Any other view type gets the item layout inside a HeaderItemViewHolder, which the
            // bind dispatch below treats as a heading.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_box_item, parent, false);
                return new HeaderItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's type. Only SUB_ITEM_ITEM_VIEW binds as an item, and every
        // other type binds as a heading.
        switch (holder.getItemViewType()) {
            case SUB_ITEM_ITEM_VIEW:
                onBindViewHolder((ItemViewHolder) holder, position);
                break;
            default:
                onBindViewHolder((HeaderItemViewHolder) holder, position);
                break;
        }
    }

    /**
     * The checkbox is checked only when tempStatus is 1. Any failure while binding is printed and
     * shown as a toast instead of crashing.
     */
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        try {
            NotificationSetting notificationSetting = notificationSettingList.get(position);
            holder.statusCheckBox.setText(notificationSetting.getTitle());
            holder.statusCheckBox.setChecked(notificationSetting.getTempStatus() == 1);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onBindViewHolder(HeaderItemViewHolder holder, int position) {
        try {
            NotificationSetting notificationSetting = notificationSettingList.get(position);
            holder.headingText.setText(notificationSetting.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return notificationSettingList.size();
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CheckBox statusCheckBox;

        ItemViewHolder(View view) {
            super(view);
            statusCheckBox = view.findViewById(R.id.idCbStatus);
            statusCheckBox.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // Toggles the clicked item first. The loop below then walks the whole list once to
            // apply the group rules using that new value.
            int adapterPosition = getAdapterPosition();

            NotificationSetting selectedModel = notificationSettingList.get(adapterPosition);
            selectedModel.setTempStatus(selectedModel.getTempStatus() == 1 ? 0 : 1);

            boolean selectedIsNone = selectedModel.getTitle().equalsIgnoreCase("none");
            NotificationSetting heading = null;

            boolean anyItemSelected = false;

            for (NotificationSetting notificationSetting : notificationSettingList) {
                if (selectedIsNone) {
                    // none were selected so disable other
                    if (notificationSetting.getEvent_type() == selectedModel.getEvent_type()) {
                        notificationSetting.setTempStatus(0);
                    }
                }
                if (notificationSetting.getTitle().equalsIgnoreCase("none")
                        && notificationSetting.getEvent_type() == selectedModel.getEvent_type()) {
                    // clear the "none" item of this group
                    notificationSetting.setTempStatus(0);
                }
                if (selectedModel.getEvent_type() == notificationSetting.getId()) {
                    // set heading
                    heading = notificationSetting;
                }
                // Counts only the group's non-heading rows, after this iteration's clearing, so a
                // "none" row always counts as off here.
                if (
                        notificationSetting.getEvent_type() == selectedModel.getEvent_type()
                                && notificationSetting.getId() != notificationSetting.getEvent_type()
                ) {
                    anyItemSelected |= notificationSetting.getTempStatus() == 1;
                }
            }

            // The loop also cleared the clicked "none" row, so it is set back on here. Trace for
            // heading 5 with items A, B and none: clicking A turns A on, none off and the heading
            // on. Clicking none turns A, B and the heading off and leaves only none on.
            if (selectedIsNone) {
                selectedModel.setTempStatus(1);
            }

            // When no heading is found nothing is redrawn, even though item states have changed.
            if (heading != null) {
                heading.setTempStatus(anyItemSelected ? 1 : 0);
                notifyDataSetChanged();
            }

        }


    }

    /**
     * Looks up the checkbox id from the layout but keeps it only as a TextView for the title.
     */
    public class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        TextView headingText;

        HeaderItemViewHolder(View view) {
            super(view);
            headingText = view.findViewById(R.id.idCbStatus);
        }

    }


}
