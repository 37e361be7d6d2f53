/*
 * Shows a grid or list of door image variants in a RecyclerView, each with a radio button and a
 * remote animated preview. The entry whose id equals the door id passed in at construction is
 * shown checked. Tapping a card reports the entry's id and position to the supplied listener.
 * replaceItem and setDateSet change the backing list and notify the view of the change.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calralor.R;
import com.calralor.interfaces.OnItemClickListener;
import com.calralor.model.DoorSettingMeta.DoorImageDetails;

import io.realm.Realm;

import java.util.List;

public class DoorCustomImageAdapter extends RecyclerView.Adapter<DoorCustomImageAdapter.MyViewHolder> {
    private Realm realm;
    private List<DoorImageDetails> mData;
    private Context context;
    private OnItemClickListener listener;
    private long selectedDoorId;


    public DoorCustomImageAdapter(Realm realm, Context context, List<DoorImageDetails> mData, long selectedDoorId, OnItemClickListener listener) {
        this.realm = realm;
        this.context = context;
        this.mData = mData;
        this.selectedDoorId = selectedDoorId;
        this.listener = listener;
    }

    public DoorImageDetails getItem(int position) {
        return mData.get(position);
    }

    public void replaceItem(DoorImageDetails doorImageDetails, int position) {
        // Removing and then inserting at the same index keeps the size and the other positions
        // unchanged, so only this one row needs to be redrawn.
        mData.remove(position);
        mData.add(position, doorImageDetails);
        notifyItemChanged(position);
    }

    public void addItem(DoorImageDetails doorImageDetails) {
    }

    public void removeItem(int position) {
    }

    public void setDateSet(List<DoorImageDetails> doorDefaultImageDetails) {
        // The new list replaces the reference outright and every row is rebound.
        mData = doorDefaultImageDetails;
        notifyDataSetChanged();
    }

    @Override
    public DoorCustomImageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_door_custom_image, parent, false);
        return new DoorCustomImageAdapter.MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView idTvAccessTime, idTvAccessType;
        private ImageView idIvDoorStatus;
        private RadioButton idSelected;
        private FrameLayout idCard;
        MyViewHolder(View view) {
            super(view);
            idIvDoorStatus = view.findViewById(R.id.idIvDoorStatus);
            idSelected = view.findViewById(R.id.idSelected);
            idCard = view.findViewById(R.id.idCard);

            // The position is read when the card is clicked, not when it was bound, so the id
            // passed to the listener matches the row's current place in the list.
            idCard.setOnClickListener(v -> listener.onItemClick(v, mData.get(getAdapterPosition()).getId(), getAdapterPosition()));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DoorCustomImageAdapter.MyViewHolder holder, int position) {
        try {
            DoorImageDetails obj = mData.get(position);
            // The check state is set on every bind, so a recycled row loses a check left over from
            // another entry; selectedDoorId is fixed at construction.
            holder.idSelected.setChecked(mData.get(position).getId() == selectedDoorId);
            // The preview is fetched from a remote path built from the entry's id, and a local
            // placeholder icon is shown until it loads.
            Glide.with(context).load("https://connect.example/garage_app_ws/images/door_variant/" + obj.getId() + "/door_animation.gif").apply(new RequestOptions()
                    .placeholder(R.drawable.ic_image_black)).into(holder.idIvDoorStatus);
        } catch (Exception e) {
            // Any failure while binding is printed and also shown to the user as a long toast with
            // the exception's message.
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
