/*
 * Feeds a list of User rows to a ListView-style widget, each row showing a name, a delete control
 * and two setup buttons. getView inflates a row once, caches its views in a ViewHolder stored as
 * the view's tag, and rebinds text, click handlers and button visibility on every call so a
 * recycled row does not keep another user's state. Clicks go to the shared OnClickListener. Which
 * setup buttons appear is decided per row by a Realm lookup of a Meta record whose key is built
 * from the user's name.
 */
package com.calralor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.Meta;
import com.calralor.model.User;

import io.realm.Case;
import io.realm.Realm;

import java.util.List;

import org.json.JSONObject;

public class IntegrationsAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;


    private List<User> mData;
    private OnClickListener onClickListener;
    private Realm realm;

    public IntegrationsAdapter(Realm realm, List<User> mData, Context context, OnClickListener onClickListener) {
        this.realm = realm;
        this.mData = mData;
        // The inflater is resolved once here from the given context and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onClickListener = onClickListener;
    }

    /**
     * Replaces the backing list reference with the one passed in and redraws every row.
     */
    public void setmData(List<User> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public User getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the users' own ids, so the widget can track rows by user rather than by
        // position.
        return getItem(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.alexa_view_item, parent, false);

            viewHolder.nameText = convertView.findViewById(R.id.idTvAexaDeviceName);
            viewHolder.deleteIcon = convertView.findViewById(R.id.idIvDelete);
            viewHolder.setDeviceButton = convertView.findViewById(R.id.btnAlexaSetDevice);
            viewHolder.setPinButton = convertView.findViewById(R.id.btnAlexaSetPIN);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        final User user = getItem(position);

        // The label has three cases. An empty email shows only the name. A non-empty email adds a
        // line break and the email only when the name equals the literal checked below, ignoring
        // case. Any other name shows alone.
        String emailId = user.getEmail();

        if(emailId.equalsIgnoreCase("")){
            viewHolder.nameText.setText(user.getUser_full_name());
        }else {
            if(user.getUser_full_name().equalsIgnoreCase("alexa")) {
                viewHolder.nameText.setText(user.getUser_full_name() + "\n" + user.getEmail());
            }else{
                viewHolder.nameText.setText(user.getUser_full_name());
            }
        }
        // Handlers are reassigned on each bind so a recycled row reports its current user. Delete
        // sends the user's id, while both setup buttons send the position, so the listener must
        // tell the cases apart by the clicked view.
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(user.getId(), false, view);
            }
        });

        viewHolder.setDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntegrationsAdapter.this.onClickListener.onClick(position, false, view);
            }
        });
        viewHolder.setPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntegrationsAdapter.this.onClickListener.onClick(position, false, view);
            }
        });

        // The key fragment is the lower-cased name with all spaces removed. A user named "My Hub"
        // is matched against keys containing "integration_myhub", compared without regard to case,
        // and the first match is used.
        String integrationName = user.getUser_full_name().toLowerCase().replaceAll(" ","");
        Meta integrationMeta = realm.where(Meta.class).contains(AppConstant.META_KEY, "integration_"+integrationName, Case.INSENSITIVE).findFirst();
        if(integrationMeta != null) {
            // getBoolean throws if either flag is missing or not boolean. That exception is
            // logged and both buttons are shown.
            try {
                JSONObject jsonObjec = new JSONObject(integrationMeta.getMeta_value());
                boolean isRequireDevice = jsonObjec.getBoolean("is_require_device_set");
                boolean isRequirePin = jsonObjec.getBoolean("is_require_pin_set");
                if (!isRequireDevice) {
                    viewHolder.setDeviceButton.setVisibility(View.GONE);
                } else {
                    viewHolder.setDeviceButton.setVisibility(View.VISIBLE);
                }
                if (!isRequirePin) {
                    viewHolder.setPinButton.setVisibility(View.GONE);
                } else {
                    viewHolder.setPinButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.i("IntegrationAdapter:", "getView: " + e.toString());
                viewHolder.setDeviceButton.setVisibility(View.VISIBLE);
                viewHolder.setPinButton.setVisibility(View.VISIBLE);
            }
        } else {
            // With no matching Meta record both buttons are shown. Every branch sets visibility
            // explicitly because a recycled row may still carry GONE from an earlier user.
            viewHolder.setDeviceButton.setVisibility(View.VISIBLE);
            viewHolder.setPinButton.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    class ViewHolder {
        TextView nameText;
        TextView deleteIcon;
        TextView setDeviceButton;
        TextView setPinButton;
    }
}
