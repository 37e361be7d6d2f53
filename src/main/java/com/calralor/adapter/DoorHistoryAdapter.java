/*
 * Shows a door activity history in which day headers and event rows are mixed in one list. An
 * entry whose gtrack_id is -1 becomes a header showing a formatted date; any other entry becomes a
 * row with the user's first name, the message, a 12-hour time and a door open or closed image. The
 * image comes from cached custom pictures when a Meta record names a set for that garage and its
 * files exist, and from bundled drawables otherwise. A Realm handle is held for the Meta lookups
 * and is closed and reopened as the RecyclerView leaves and rejoins the window.
 */
package com.calralor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.model.DoorHistory;
import com.calralor.model.Meta;

import io.realm.Case;
import io.realm.Realm;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DoorHistoryAdapter extends  RecyclerView.Adapter <RecyclerView.ViewHolder> {
    private ArrayList <DoorHistory> history;
    private Context context;
    private Realm realm;


    public DoorHistoryAdapter(final Context context, final ArrayList <DoorHistory> doors) {
        // The caller's list is kept by reference, so add and the caller both change the same list.
        history = doors;
        this.context = context;
        this.realm = Realm.getDefaultInstance();
    }

    // Closes this adapter's Realm handle while the list is off screen and opens one when the list
    // returns. Handles of one thread share an instance, so isClosed cannot tell whether this one
    // is still held: null marks it closed.
    private final View.OnAttachStateChangeListener realmCloser = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            if (realm == null) realm = Realm.getDefaultInstance();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (realm != null) realm.close();
            realm = null;
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registering the listener ties the Realm handle to the RecyclerView's window attachment;
        // the null check reopens a handle when this adapter is attached again after an earlier
        // detach closed it.
        recyclerView.addOnAttachStateChangeListener(realmCloser);
        if (realm == null) realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removing the listener first stops later window events on that RecyclerView from
        // reopening a handle for an adapter it no longer shows.
        recyclerView.removeOnAttachStateChangeListener(realmCloser);
        if (realm != null) realm.close();
        realm = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder vh = null;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 0 builds a date header and type 1 builds an event row, matching the values that
        // getItemViewType returns.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.rv_header_item_history, parent, false);
                vh = new ViewHolderGroupHeader(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.rv_item_history, parent, false);
                vh = new ViewHolder(view);
                break;
        }
        return vh;
    }

    public void add(DoorHistory temp) {
        // Appending triggers a full rebind, not an insert notification.
        history.add(temp);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A gtrack_id of -1 marks an entry as a day header; every other value marks an event row.
        if (this.history.get(position).getGtrack_id()==-1)
            return 0;
        else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                configureHeader((ViewHolderGroupHeader) holder, position);
                break;
            case 1:
                configureData((ViewHolder) holder, position);
                break;
        }
    }

    private void configureHeader(ViewHolderGroupHeader holder, int position) {
        String org_date = history.get(position).getDatetime();
        // The suffix does not affect the result, because parsing with the date-only pattern reads
        // just the leading year-month-day part and ignores the rest.
        org_date += " 00:00:00";
        Date convertedCurrentDate = null;
        String sortedDate = null;
        try {
            convertedCurrentDate = new SimpleDateFormat("yyyy-MM-dd").parse(org_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy");
        // The header shows the date as an abbreviated month, a two-digit day and a four-digit
        // year.
        sortedDate = targetFormat.format(convertedCurrentDate);
        holder.history_header.setText(sortedDate);
    }

    private void configureData(ViewHolder holder, int position) {
        String username = "-";
        // A null or empty name shows "-"; otherwise the trimmed name is split on spaces and only
        // the first word is shown, so "  x y " becomes "x".
        if (history.get(position).getFullName() != null && !history.get(position).getFullName().isEmpty()) {
            username = history.get(position).getFullName().trim();
            String[] nameArray = username.split(" ");
            if (nameArray.length > 0) {
                username = nameArray[0];
            }
        }
        holder.history_username.setText("" + username);
        holder.history_message.setText("" + history.get(position).getMessage());
        String msg = history.get(position).getMessage();
        // The Meta key is a fixed prefix followed by this entry's garage id, matched without
        // regard to case.
        Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + history.get(position).getGarage_id(), Case.INSENSITIVE).findFirst();
        if (meta != null) {
            // Whether garage_1.png exists in the named cache folder decides between the cached
            // custom pictures and the bundled drawables.
            File file = new File(context.getCacheDir().getAbsolutePath() + "/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png");
            Log.e("TAG", "configureData: "+history.get(position).getGarage_id() );
            if (file.exists()) {
                // The message is lowercased before matching and "opened" is tested before
                // "closed", so a message containing both words shows the open image.
                if (msg.toLowerCase().contains("opened")) {
                    Glide.with(context).load(context.getCacheDir().getAbsolutePath() + "/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_40.png").into(holder.idIvDoorStatus);
                } else if (msg.toLowerCase().contains("closed")) {
                    Glide.with(context).load(context.getCacheDir().getAbsolutePath() + "/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png").into(holder.idIvDoorStatus);
                } else {
                    // A message with neither word gets a fixed action icon instead of a door
                    // image.
                    holder.idIvDoorStatus.setImageDrawable(context.getDrawable(R.drawable.ic_action_name));
                }
            } else {
                if (msg.toLowerCase().contains("opened")) {
                    Glide.with(context).load(R.drawable.garage_10040).into(holder.idIvDoorStatus);
                } else if (msg.toLowerCase().contains("closed")) {
                    Glide.with(context).load(R.drawable.garage_10001).into(holder.idIvDoorStatus);
                } else {
                    holder.idIvDoorStatus.setImageDrawable(context.getDrawable(R.drawable.ic_action_name));
                }
            }
        } else {
            // With no Meta record the same open, closed or neither rule applies, using the bundled
            // drawables.
            if (msg.toLowerCase().contains("opened")) {
                Glide.with(context).load(R.drawable.garage_10040).into(holder.idIvDoorStatus);
            } else if (msg.toLowerCase().contains("closed")) {
                Glide.with(context).load(R.drawable.garage_10001).into(holder.idIvDoorStatus);
            } else {
                holder.idIvDoorStatus.setImageDrawable(context.getDrawable(R.drawable.ic_action_name));
            }
        }

        String datetime = "";
        try {
            // The full timestamp is converted to 12-hour time with a marker, so a time of 14:05:00
            // shows as "02:05 PM".
            Date convertedCurrentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(history.get(position).getDatetime());
            datetime = new SimpleDateFormat("hh:mm a").format(convertedCurrentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If the timestamp cannot be parsed, the time field is left blank.
        holder.history_datetime.setText("" + datetime);
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    /**
     * Holds the views of an event row, looked up once when the row is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView history_datetime, history_username, history_message;
        public ImageView idIvDoorStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            history_datetime = itemView.findViewById(R.id.history_datetime);
            history_username = itemView.findViewById(R.id.history_username);
            history_message = itemView.findViewById(R.id.history_message);
            idIvDoorStatus = itemView.findViewById(R.id.idIvDoorStatus);
        }
    }

    /**
     * Holds the single text view of a day header row.
     */
    public static class ViewHolderGroupHeader extends RecyclerView.ViewHolder {
        public TextView history_header;

        public ViewHolderGroupHeader(View v) {
            super(v);
            history_header = v.findViewById(R.id.history_header);
        }
    }

}
