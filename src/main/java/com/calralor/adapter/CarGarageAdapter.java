/*
 * Lists vehicle and garage configurations as rows showing the garage name, vehicle name and
 * whether location-based services are on. Each bind also looks up the matching Garage record in a
 * Realm instance opened when the adapter is built. The edit and delete icons forward clicks to one
 * shared listener. setDataSet swaps in new query results and refreshes the list.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralor.R;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Garage;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class CarGarageAdapter extends BaseAdapter {
    public Context context;
    private LayoutInflater inflater;
    private List<BeaconConfig> propertyList = null;
    private OnClickListener onClickListener;
    private Realm realm;

    class Viewholder {
        TextView garageNameText,carNameText, bluetoothText;
        ImageView editImage, deleteImage;
    }

    public CarGarageAdapter(List<BeaconConfig> propertyList, OnClickListener onClickListener, Context context) {
        super();
        this.propertyList = propertyList;
        this.onClickListener = onClickListener;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The default Realm instance is opened once here and used by each getView call for the
        // Garage lookup.
        realm = Realm.getDefaultInstance();
    }

    public void setDataSet(RealmResults<BeaconConfig> propertyList){
        this.propertyList = propertyList;
        // Unlike the constructor's list, a new data set triggers a redraw straight away.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return propertyList.size();
    }

    @Override
    public BeaconConfig getItem(int position) {
        return propertyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Viewholder holder;
        // On first use the row's five views are looked up once and kept in the tag; recycled rows
        // skip the lookups.
        if (view == null) {
            holder = new Viewholder();
            view = inflater.inflate(R.layout.car_garage_list_row, parent, false);
            holder.garageNameText = view.findViewById(R.id.idTvGarageName);
            holder.carNameText = view.findViewById(R.id.idTvCarName);
            holder.bluetoothText = view.findViewById(R.id.idTvCarBluetooth);
            holder.editImage = view.findViewById(R.id.idIvEdit);
            holder.deleteImage = view.findViewById(R.id.idIvDelete);
            view.setTag(holder);
        } else
            holder = (Viewholder) view.getTag();

        int open_distance = propertyList.get(position).getOpen_distance();
        int close_distance = propertyList.get(position).getClose_distance();

        // Services count as disabled only when both distances are zero. For example, an open
        // distance of 0 with a close distance of 5 shows ENABLED.
        if ((open_distance == 0) && (close_distance == 0)) {
            holder.bluetoothText.setText("Location based services DISABLED");
        } else {
            holder.bluetoothText.setText("Location based services ENABLED");
        }

        String uuid = propertyList.get(position).getUuid();
        String betteryStatus = propertyList.get(position).getBettery_status();
        // A null or empty battery value becomes an empty string; any other value gets a percent
        // sign appended, so "80" becomes "80%".
        if (betteryStatus == null || betteryStatus.isEmpty() || betteryStatus.equalsIgnoreCase("")) {
            betteryStatus = "";
        } else {
            betteryStatus += "%";
        }

        // Both icons pass the same position and false, so the listener can tell edit from delete
        // only by the view it receives.
        holder.editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(position, false, view);
            }
        });
        holder.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(position, false, view);
            }
        });

        // Finds the first Garage whose id equals this item's garage_id; findFirst returns null
        // when none matches.
        Garage obj = realm.where(Garage.class).equalTo("id", propertyList.get(position).getGarage_id()).findFirst();
        // If no Garage matches garage_id, both name fields are cleared, so a recycled row shows
        // no text from a previous item.
        if (obj != null) {
            holder.garageNameText.setText("Garage name:"+obj.getGarageName());
            holder.carNameText.setText("Vehicle name:"+propertyList.get(position).getVehicle_name());
        } else {
            holder.garageNameText.setText("");
            holder.carNameText.setText("");
        }
        return view;
    }
}
