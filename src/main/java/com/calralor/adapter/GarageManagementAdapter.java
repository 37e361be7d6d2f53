/*
 * Renders one grid cell per Garage and turns taps into door commands, sending each one over mDNS
 * when MyApplication.mDNSList has an entry for the device and always publishing it on the
 * DOOR_COMMAND topic. A tap or long press records the requested direction, plays a door animation,
 * shows the fragment's progress dialog and posts a timeout on offlineHandler. Status callbacks
 * (changeGateStatus, changeGarageState, resetOfflineMessageHandler) cancel those timeouts and
 * write the reported state back into the Realm-held list. Without a callback in time, the timeout
 * reverts isOpen and redraws. Cells share commandNum, isDeviceOnline and stringImageViewMap, so
 * the latest tap overwrites what earlier pending timeouts will read.
 */
package com.calralor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.fragment.ManageGarageDoorFragment;
import com.calralor.interfaces.OnDoorClickListener;
import com.calralor.model.Garage;
import com.calralor.model.Meta;
import com.calralor.service.NotificationService;
import com.calralor.utility.SendCommandUsingmDNS;
import com.calralor.utility.Utils;

import io.realm.Case;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class GarageManagementAdapter extends BaseAdapter {

    private static final String TAG = GarageManagementAdapter.class.getSimpleName();

    /**
     * Topic passed to every Utils.publish call; closeAllDoor also derives the mDNS device id by
     * deleting "command" from it.
     */
    String DOOR_COMMAND;
    Context context;
    private int height;

    ManageGarageDoorFragment fragment;
    private boolean isSharedDevice = false;
    /**
     * One handler holds the timeouts for all doors, so removeCallbacksAndMessages(null) on it
     * cancels every pending timeout at once, not just one door's.
     */
    Handler offlineHandler = new Handler();
    // Door image views keyed by "command_00" + (position + 1)
    private Map<String, ImageView> stringImageViewMap;
    /**
     * Last command number sent, positive to open and negated to close; the delayed timeout lambdas
     * read this field, not a captured copy.
     */
    int commandNum;
    int loginUserId;
    String commandPayload;
    /**
     * Cleared before each command and set by changeGateStatus; a timeout that still finds it false
     * treats the device as offline.
     */
    boolean isDeviceOnline = false;
    List<Garage> propertyList = new ArrayList<>();
    Realm realm;
    OnDoorClickListener onClickListener;
    private LayoutInflater inflater;
    /**
     * While true, getView draws every door closed whatever isOpen says; set by closeAllDoor and
     * cleared when its wait ends.
     */
    private boolean isCloseAllClicked = false;
    int count = 0;


    /**
     * loginUserId is read once here and appended after "*" to every published door command, so a
     * later change of login user is not picked up by this instance.
     */
    public GarageManagementAdapter( boolean isSharedDevice, ManageGarageDoorFragment fragment, Context context,String command,
                                    MqttAndroidClient mqttAndroidClient, List<Garage> propertyList,
                                    Realm realm, int height, OnDoorClickListener onClickListener) {
        this.isSharedDevice = isSharedDevice;
        this.propertyList = propertyList;
        this.context = context;
        this.realm = realm;
        this.DOOR_COMMAND = command;
        this.onClickListener = onClickListener;
        stringImageViewMap = new HashMap<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
        this.height = height;
        loginUserId = Utils.getLoginUser().getId();
    }


    /**
     * Height is applied only when a cell is first inflated, so recycled cells keep the row height
     * they were created with.
     */
    public void setDataSet(List<Garage> propertyList, int height) {
        this.height = height;
        this.propertyList = propertyList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return propertyList.size();
    }

    @Override
    public Garage getItem(int i) {
        return propertyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as the id, so ids are not stable across setDataSet calls.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        Viewholder viewholder = null;
        final Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + propertyList.get(position).getId(), Case.INSENSITIVE).findFirst();

        if (convertView == null) {
            viewholder = new Viewholder();
            convertView = inflater.inflate(R.layout.garage_grid_item, viewGroup, false);
            viewholder.doorWrapper = convertView.findViewById(R.id.idLLGarageDoorWrapper);
            viewholder.blockedLabel = convertView.findViewById(R.id.idTvBlockedLabel);
            viewholder.garageName = convertView.findViewById(R.id.idTvGarageName);
            viewholder.doorSettingIcon = convertView.findViewById(R.id.idIvDoorSetting);
            viewholder.garageImage = convertView.findViewById(R.id.idIvGarageImage);
            // Splits the available height evenly between doors, e.g. height 900 with 3 garages
            // gives each wrapper 300 px.
            viewholder.doorWrapper.getLayoutParams().height = height / propertyList.size();
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }

        viewholder.doorSettingIcon.setVisibility(View.VISIBLE);
        // Keys are 1-based, e.g. position 0 maps to "command_001"; closeAllDoor and
        // changeGateStatus use this map to animate a door without rebinding the list.
        stringImageViewMap.put("command_00"+(position+1), viewholder.garageImage);

        final Viewholder finalViewholder = viewholder;
        viewholder.garageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored while a status dialog is showing or the fragment denies
                // schedule access.
                if(fragment.doorStatusLoading != null && fragment.doorStatusLoading.isShowing()) return;
                if(!fragment.hasScheduleAccess()) return;

                // Blocked doors only show the lockout popup; no command is sent and no timeout is
                // posted.
                if(propertyList.get(position).getIs_blocked()>0) {
                    Utils.showSingleButtonPopupWindow((Activity) context, context.getString(R.string.locked_out_message));
                    return;
                }

                // Reset so the timeout posted below can tell whether any status arrived after this
                // command.
                isDeviceOnline = false;
                // True when the door is currently closed, so this tap requests an open.
                boolean condtion = !propertyList.get(position).isOpen();
                commandNum = propertyList.get(position).getCommand_num();

                // The requested direction is stored with setCommand inside a write transaction;
                // changeGateStatus later compares it with the reported state.
                realm.beginTransaction();
                propertyList.get(position).setCommand(condtion);
                realm.commitTransaction();

                // Three image paths share the same send sequence: cached custom frames play the
                // custom animation, a custom Meta without cached garage_1.png and no Meta at all
                // both fall back to the built-in drawables.
                if (meta != null) {

                    File ThumbImageFolder1 = new File(context.getCacheDir().getAbsolutePath()+"/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png");
                    if (ThumbImageFolder1.exists()) {
                        if (condtion) {
                            // The listener is told first, with true marking a door tap as opposed
                            // to the settings icon.
                            onClickListener.onClick(commandNum, position, true, view);
                            if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                                    && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                                new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandNum);
                            }
                            // Payload is the command number, "*", then the user id, e.g. command 2
                            // by user 17 gives "2*17".
                            Utils.publish(context, DOOR_COMMAND, commandNum +"*"+loginUserId);
                            AnimationDrawable openAnimation = Utils.getOpenAnimation(context, meta.getMeta_value());
                            finalViewholder.garageImage.setImageDrawable(openAnimation);
                            openAnimation.start();
                        } else {
                            // Negative command number means close
                            commandNum *= -1;
                            onClickListener.onClick(commandNum, position, true, view);
                            if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                                    && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                                new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandNum);
                            }
                            Utils.publish(context, DOOR_COMMAND, commandNum +"*"+loginUserId);
                            AnimationDrawable closeAnimation = Utils.getCloseAnimation(context, meta.getMeta_value());
                            finalViewholder.garageImage.setImageDrawable(closeAnimation);
                            closeAnimation.start();
                        }
                    }else {

                        // Custom images were selected but garage_1.png is not in the cache, so the
                        // built-in animated drawables are used instead.
                        if(condtion) {
                            onClickListener.onClick(commandNum, position, true, view);
                            if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                                    && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                                new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandNum);
                            }
                            Utils.publish(context, DOOR_COMMAND, commandNum +"*"+loginUserId);
                            finalViewholder.garageImage.setImageResource(R.drawable.open_door);
                            ((AnimationDrawable) finalViewholder.garageImage.getDrawable()).start();
                        }else {
                            // Negating gives the close form, e.g. door command 2 becomes -2 and
                            // publishes "-2*17".
                            commandNum *= -1;
                            onClickListener.onClick(commandNum, position, true, view);
                            if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                                    && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                                new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandNum);
                            }
                            Utils.publish(context, DOOR_COMMAND, commandNum +"*"+loginUserId);
                            finalViewholder.garageImage.setImageResource(R.drawable.close_door);
                            ((AnimationDrawable) finalViewholder.garageImage.getDrawable()).start();
                        }

                    }
                }else {
                    // No custom-image Meta exists for this garage, so only the built-in open and
                    // close animations apply.
                    if(condtion) {
                        onClickListener.onClick(commandNum, position, true, view);
                        Utils.publish(context, DOOR_COMMAND, commandNum +"*"+loginUserId);
                        if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                                && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                            new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandNum);
                        }
                        finalViewholder.garageImage.setImageResource(R.drawable.open_door);
                        ((AnimationDrawable) finalViewholder.garageImage.getDrawable()).start();
                    }else {
                        commandNum *= -1;
                        onClickListener.onClick(commandNum, position, true, view);
                        if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                                && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                            new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandNum);
                        }
                        Utils.publish(context, DOOR_COMMAND, commandNum +"*"+loginUserId);
                        finalViewholder.garageImage.setImageResource(R.drawable.close_door);
                        ((AnimationDrawable) finalViewholder.garageImage.getDrawable()).start();
                    }

                }


                // The sign of commandNum picks the wait: 25 s for an open, 60 s for a close, with
                // a matching dialog text.
                int timeout;
                if(commandNum > 0) {

                    timeout = 25000;

                    fragment.showProgressDialog(context.getString(R.string.door_is_opening, propertyList.get(position).getGarageName()));
                }else {

                    timeout = 60000;

                    fragment.showProgressDialog(context.getString(R.string.door_is_closing, propertyList.get(position).getGarageName()));
                }

                // If no status arrives in time, treat the device as offline and revert the state
                offlineHandler.postDelayed(() -> {
                    // The revert undoes the requested direction: a close (negative) restores
                    // isOpen true, an open sets it false. notifyDataSetChanged then redraws the
                    // images from isOpen.
                    if (!isDeviceOnline) {
                        NotificationService.showNotificationOnly(context, "Please Check!!!", context.getString(R.string.seem_device_is_offline));
                        offlineHandler.removeCallbacksAndMessages(null);
                        fragment.hideProgressDialog();
                        realm.beginTransaction();
                        if (commandNum < 0) {
                            propertyList.get(position).setOpen(true);
                        } else {
                            propertyList.get(position).setOpen(false);
                        }
                        realm.commitTransaction();
                        notifyDataSetChanged();
                    }
                }, timeout);

            }
        });

        // Partial open runs only when a Partial_Open_Time Meta exists for this garage and the door
        // is closed. Returning true consumes the press; returning false leaves it unconsumed, so
        // the normal tap handler can still run on release.
        viewholder.garageImage.setOnLongClickListener(v -> {

            if(fragment.doorStatusLoading != null && fragment.doorStatusLoading.isShowing()) return false;

            if(propertyList.get(position).getIs_blocked()>0) {

                Utils.showSingleButtonPopupWindow(context, context.getString(R.string.locked_out_message));
                return false;
            }

            // Looked up fresh on every long press, so adding or removing the partial time takes
            // effect without rebinding.
            Meta meta1 = realm.where(Meta.class).equalTo(AppConstant.META_KEY, "Partial_Open_Time"+propertyList.get(position).getId(), Case.INSENSITIVE).findFirst();

            if (meta1 != null) {

                // Already open doors and users without schedule access consume the press without
                // sending anything.
                if(propertyList.get(position).isOpen()) return true;
                if(!fragment.hasScheduleAccess()) return true;

                isDeviceOnline = false;
                commandNum = propertyList.get(position).getCommand_num();
                boolean condition = !propertyList.get(position).isOpen();
                // Payload is the command number, a dot and the Meta value with "ms" removed, e.g.
                // command 3 and "5000ms" give "3.5000", published as "3.5000*17".
                String command_num = propertyList.get(position).getCommand_num() + "."+meta1.getMeta_value().replace("ms","");
                commandPayload = command_num;

                realm.beginTransaction();
                propertyList.get(position).setCommand(condition);
                realm.commitTransaction();

                if(MyApplication.mDNSList.containsKey(propertyList.get(position).getDevice_id())
                        && MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()) != null){
                    new SendCommandUsingmDNS(context, propertyList.get(position).getDevice_id(), MyApplication.mDNSList.get(propertyList.get(position).getDevice_id()), "cmd", ""+commandPayload);
                }

                Utils.publish(context, DOOR_COMMAND, commandPayload +"*"+loginUserId);
                finalViewholder.garageImage.setImageResource(R.drawable.partial_open_door);
                ((AnimationDrawable) finalViewholder.garageImage.getDrawable()).start();

                fragment.showProgressDialog(context.getString(R.string.partial_door_is_opening, propertyList.get(position).getGarageName()));

                // commandNum stays positive here, so a timeout with no status sets isOpen false.
                offlineHandler.postDelayed(() -> {

                    if (!isDeviceOnline) {
                        NotificationService.showNotificationOnly(context, "Please Check!!!", context.getString(R.string.seem_device_is_offline));
                        offlineHandler.removeCallbacksAndMessages(null);
                        fragment.hideProgressDialog();
                        realm.beginTransaction();
                        if (commandNum < 0) {
                            propertyList.get(position).setOpen(true);
                        } else {
                            propertyList.get(position).setOpen(false);
                        }
                        realm.commitTransaction();
                        notifyDataSetChanged();
                    }
                }, 25000);

                return true;
            }

            return false;
        });

        // The settings icon reuses the door listener with position in both slots and false to tell
        // it apart from a door tap.
        viewholder.doorSettingIcon.setOnClickListener(v -> onClickListener.onClick(position, position, false, v));

        // INVISIBLE rather than GONE keeps the label's space, so cells stay aligned.
        if (propertyList.get(position).getIs_blocked()==0) {
            viewholder.blockedLabel.setVisibility(View.INVISIBLE);
        }else
            viewholder.blockedLabel.setVisibility(View.VISIBLE);


        // Cached custom frames win when garage_1.png exists: garage_40.png is shown for an open
        // door and garage_1.png for a closed one. Otherwise the built-in open and closed drawables
        // are used.
        if (meta != null) {

            File ThumbImageFolder1 = new File(context.getCacheDir().getAbsolutePath()+"/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png");
            if (ThumbImageFolder1.exists()) {
                if(propertyList.get(position).isOpen()) {
                    Glide.with(context)
                            .load(context.getCacheDir().getAbsolutePath()+"/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_40.png")
                            .into(viewholder.garageImage);
                }else {
                    Glide.with(context)
                            .load(context.getCacheDir().getAbsolutePath()+"/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png")
                            .into(viewholder.garageImage);
                }
            } else {
                if(propertyList.get(position).isOpen()) {
                    Glide.with(context)
                            .load(R.drawable.garage_10040)
                            .into(viewholder.garageImage);
                }else {
                    Glide.with(context)
                            .load(R.drawable.garage_10001)
                            .into(viewholder.garageImage);
                }
            }

        } else {
            if(propertyList.get(position).isOpen()) {
                Glide.with(context)
                        .load(R.drawable.garage_10040)
                        .into(viewholder.garageImage);
            }else {
                Glide.with(context)
                        .load(R.drawable.garage_10001)
                        .into(viewholder.garageImage);
            }
        }

        viewholder.garageName.setText(propertyList.get(position).getGarageName());

        // Applied after the normal image so it overrides it while a close-all is pending.
        if(isCloseAllClicked) {
            if (meta != null) {
                File ThumbImageFolder1 = new File(context.getCacheDir().getAbsolutePath()+"/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png");
                if (ThumbImageFolder1.exists())
                    Glide.with(context).load(ThumbImageFolder1).into(viewholder.garageImage);
                else
                    viewholder.garageImage.setImageDrawable(context.getResources().getDrawable(R.drawable.garage_10001));
            }else
                viewholder.garageImage.setImageDrawable(context.getResources().getDrawable(R.drawable.garage_10001));
        }

        return convertView;
    }

    /**
     * Sends one close-all command for the whole device, animates each door whose last request was
     * open, and then waits before asking for fresh status.
     */
    public void closeAllDoor() {
        isDeviceOnline = false;
        isCloseAllClicked = true;
        int openDoors = 0;

        // Every occurrence of "command" is removed from the topic, e.g. "command42" gives device
        // id "42" for the mDNS lookup.
        String deviceId = DOOR_COMMAND.replace("command","");
        if(MyApplication.mDNSList.containsKey(deviceId)
                && MyApplication.mDNSList.get(deviceId) != null){
            new SendCommandUsingmDNS(context, deviceId, MyApplication.mDNSList.get(deviceId), "cmd", AppConstant.COMMND_CLOSE_ALL_DOORS);
        }

        Utils.publish(context, DOOR_COMMAND, AppConstant.COMMND_CLOSE_ALL_DOORS +"*"+loginUserId);
        // Only doors whose isCommand is true are counted and animated; isCommand is cleared for
        // them inside a write transaction.
        for (int i = 0; i < propertyList.size(); i++) {

            if (propertyList.get(i).isCommand()) {
                openDoors++;
                realm.beginTransaction();
                propertyList.get(i).setCommand(false);
                realm.commitTransaction();
                ImageView viewholder = stringImageViewMap.get("command_00"+(i+1));
                // A door without a shown image is skipped; the other doors and the 40 s timer go on.
                if (viewholder == null) {
                    continue;
                }
                Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + propertyList.get(i).getId(), Case.INSENSITIVE).findFirst();
                // With a custom Meta but no cached garage_1.png, the image is left unchanged until
                // the next rebind.
                if(meta!=null){
                    File ThumbImageFolder1 = new File(context.getCacheDir().getAbsolutePath()+"/tailwind/"+meta.getMeta_value()+"/"+meta.getMeta_value()+"/garage_1.png");
                    if (ThumbImageFolder1.exists()) {
                        AnimationDrawable closeAnimation = Utils.getCloseAnimation(context, meta.getMeta_value());
                        viewholder.setImageDrawable(closeAnimation);
                        closeAnimation.start();
                    }
                }else {
                    viewholder.setImageResource(R.drawable.close_door);
                    ((AnimationDrawable) viewholder.getDrawable()).start();
                }
            }
        }

        // With at least one door closing, the button, dialog and flag are restored after 40 s and
        // a status request is sent over mDNS and the topic. With none, they are restored at once
        // and no status request is sent.
        if(openDoors>0) {
            // This wait uses its own Handler, so resetOfflineMessageHandler and the status
            // callbacks do not cancel it.
            Handler h = new Handler();
            int closeAllTimeout = 40000;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        if(fragment.idBtnCloseAll!=null) {
                            fragment.idBtnCloseAll.setEnabled(true);
                        }
                        if (fragment.doorStatusLoading != null && fragment.doorStatusLoading.isShowing()) {
                            fragment.hideProgressDialog();
                        }

                        isCloseAllClicked = false;
                        if(MyApplication.mDNSList.containsKey(deviceId)
                                && MyApplication.mDNSList.get(deviceId) != null){
                            new SendCommandUsingmDNS(context, deviceId, MyApplication.mDNSList.get(deviceId), "status", AppConstant.COMMND_DOORS_STATUS);
                        }
                        Utils.publish(context, DOOR_COMMAND, AppConstant.COMMND_DOORS_STATUS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },closeAllTimeout);
        }else {
            if(fragment.idBtnCloseAll!=null) {
                fragment.idBtnCloseAll.setEnabled(true);
            }
            if (fragment.doorStatusLoading != null && fragment.doorStatusLoading.isShowing()) {
                fragment.hideProgressDialog();
            }
            isCloseAllClicked = false;
        }
    }

    /**
     * Stores the value only; nothing shown here reads count.
     */
    public void updateCount(int count) {
        this.count = count;
    }


    /**
     * Cached child views, kept as the cell's tag so recycled cells skip findViewById.
     */
    class Viewholder {
        TextView blockedLabel;
        LinearLayout doorWrapper;
        ImageView doorSettingIcon,garageImage;
        TextView garageName;
    }

    /**
     * Cancels every pending offline timeout for all doors; the log call and any exception are
     * ignored.
     */
    public void resetOfflineMessageHandler() {
        try {
            Utils.appendLog(context, TAG, "changeGarageState Handler reset1", AppConstant.COLOR_BLUE);
            if(offlineHandler!=null) {
                offlineHandler.removeCallbacksAndMessages(null);
            }
        }catch (Exception e){}
    }

    /**
     * Cancels all offline timeouts, then marks a door blocked for known codes: -5 blocks index 0,
     * -6 index 1 and -8 index 2. The list must be long enough for the index used, and any other
     * code only refreshes the grid.
     */
    public void changeGarageState(int garageState) {

        try {
            Utils.appendLog(context, TAG, "changeGarageState Handler reset2", AppConstant.COLOR_BLUE);
            offlineHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){}

        realm.beginTransaction();
        if(garageState == -5) {
            propertyList.get(0).setIs_blocked(1);
        }

        if(garageState == -6) {
            propertyList.get(1).setIs_blocked(1);
        }

        if(garageState == -8) {
            propertyList.get(2).setIs_blocked(1);
        }

        realm.commitTransaction();
        notifyDataSetChanged();
    }

    /**
     * Marks the device online before any checks, so even a zero state stops the pending timeouts
     * from reverting.
     */
    public void changeGateStatus(int gateState) {
        isDeviceOnline = true;

        // Zero carries no door change; the timeouts stay posted but find isDeviceOnline true.
        if (gateState == 0) { return;}

        try {
            Utils.appendLog(context, TAG, "changeGateStatus Handler reset", AppConstant.COLOR_BLUE);
            offlineHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){}

        boolean isOpen = false;

        // The sign gives the direction and the magnitude the door: 1 or -1 is index 0, 2 or -2
        // index 1, 4 or -4 index 2; any other value changes nothing.
        if (gateState > 0) {isOpen = true;}

        int position = -1;

        if (gateState == 1 || gateState == -1) {
            position = 0;
        }

        if (gateState == 2 || gateState == -2) {
            position = 1;
        }

        if (gateState == 4 || gateState == -4) {
            position = 2;
        }

        if (position == -1) {
            return;
        }

        // The earlier request is read before the write below overwrites it, so it can be compared
        // with the report.
        boolean isCommand = propertyList.get(position).isCommand();

        realm.beginTransaction();
        propertyList.get(position).setOpen(isOpen);
        propertyList.get(position).setCommand(isOpen);
        // Any status for a door clears its blocked mark.
        propertyList.get(position).setIs_blocked(0);
        realm.commitTransaction();

        // A matching report means the tap already played this animation, e.g. tap-open then state
        // 1 returns here. State -1 after a tap-open plays the close animation.
        if (isOpen == isCommand) {
            return;
        }

        ImageView viewholder = null;
        try {
            viewholder = stringImageViewMap.get("command_00"+(position+1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A door with no registered image keeps the stored state but is not animated.
        if (viewholder == null) {
            return;
        }

        if (isOpen) {
            viewholder.setImageResource(R.drawable.open_door);
            ((AnimationDrawable) viewholder.getDrawable()).start();
        } else {
            viewholder.setImageResource(R.drawable.close_door);
            ((AnimationDrawable) viewholder.getDrawable()).start();
        }
    }

}
