/*
 * Lists the guest users a device is shared with, one recycled row each. A row has an active
 * switch, invitation status, an access hint, and delete, schedule, notification and
 * general-setting icons. getView caches the row views in a ViewHolder tag and rebinds text, state
 * and click handlers on every call. Every click goes to one OnClickListener with the row position,
 * a boolean that only the switch sets, and the clicked view.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.calralor.R;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.GuestUsers;

import java.util.List;

public class ShareDeviceGuestUserAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private List<GuestUsers> mData;
    private Context context;
    private OnClickListener onClickListener;

    public ShareDeviceGuestUserAdapter(List<GuestUsers> mData, Context context, OnClickListener onClickListener) {
        this.context = context;
        this.mData = mData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onClickListener = onClickListener;
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void setmData(List<GuestUsers> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public GuestUsers getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the guest user ids parsed as long, so a non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(getItem(position).getGuest_user_id());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.share_device_user_list_item, parent, false);

            viewHolder.activeSwitch = convertView.findViewById(R.id.idSwActiveUser);
            viewHolder.deleteIcon = convertView.findViewById(R.id.idIvDelete);
            viewHolder.invitationStatusIcon = convertView.findViewById(R.id.idIvInvitationStatusIcon);
            viewHolder.invitationStatusText = convertView.findViewById(R.id.idTvInvitationStatus);
            viewHolder.accessPermissionInfo = convertView.findViewById(R.id.idTvAccessPermissionInfo);
            viewHolder.scheduleAccessIcon = convertView.findViewById(R.id.idTvScheduleAccess);
            viewHolder.generalSettingIcon = convertView.findViewById(R.id.idIvGeneralSetting);
            viewHolder.notificationSettingIcon = convertView.findViewById(R.id.idIvNotificationSetting);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        GuestUsers guestUser = getItem(position);

        // The switch carries the label: full name, a line break, then the email. It is checked
        // only when status is 1.
        viewHolder.activeSwitch.setText(guestUser.getUser_full_name() + "\n" + guestUser.getEmail());
        viewHolder.activeSwitch.setChecked(guestUser.getStatus() == 1);


        // An accepted invitation shows the accepted icon and text. Otherwise the row shows the
        // sent icon and the sent text followed by the modified datetime.
        if (guestUser.isIs_accept()) {
            viewHolder.invitationStatusIcon.setImageResource(R.drawable.ic_invitation_accepted_green);
            viewHolder.invitationStatusText.setText(context.getString(R.string.accepted));
        } else {
            viewHolder.invitationStatusIcon.setImageResource(R.drawable.ic_invitation_sent_green);
            viewHolder.invitationStatusText.setText(context.getString(R.string.invitation_sent) + " on " + guestUser.getModified_datetime());
        }

        // The switch flips status in the list item before notifying, so the boolean is the new
        // state: status 1 becomes 0 and the listener gets false.
        viewHolder.activeSwitch.setOnClickListener(view -> {
            guestUser.setStatus(guestUser.getStatus() == 1 ? 0 : 1);
            onClickListener.onClick(position, guestUser.getStatus() == 1, view);
        });

        // The four icons report the same arguments, so the listener must tell them apart by the
        // view. Handlers are rebound here so a recycled row reports its current position.
        viewHolder.deleteIcon.setOnClickListener(view -> onClickListener.onClick(position, false, view));
        viewHolder.scheduleAccessIcon.setOnClickListener(view -> onClickListener.onClick(position, false, view));
        viewHolder.notificationSettingIcon.setOnClickListener(view -> onClickListener.onClick(position, false, view));
        viewHolder.generalSettingIcon.setOnClickListener(view -> onClickListener.onClick(position, false, view));

        // The access hint shows only while the guest has no schedule accesses.
        if (guestUser.getScheduleAccesses().size() > 0) {
            viewHolder.accessPermissionInfo.setVisibility(View.GONE);
        } else {
            viewHolder.accessPermissionInfo.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        Switch activeSwitch;
        ImageView deleteIcon;
        ImageView scheduleAccessIcon;

        ImageView invitationStatusIcon;
        ImageView generalSettingIcon;
        ImageView notificationSettingIcon;
        TextView invitationStatusText;
        TextView accessPermissionInfo;
    }
}
