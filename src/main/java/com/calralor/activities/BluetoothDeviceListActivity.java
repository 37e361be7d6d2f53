/*
 * Lists the phone's paired Bluetooth devices so the user can pick cars, and runs a
 * BluetoothChatService alongside. onCreate turns each bonded device into a BDevice (name, address,
 * bond state) and shows them through BluetoothDeviceAdapter, or the empty view when there are
 * none. The chat service reports through mHandler, is started in onResume only when idle, and is
 * stopped in onDestroy together with Realm.
 */
package com.calralor.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.R;
import com.calralor.adapter.BluetoothDeviceAdapter;
import com.calralor.model.BDevice;
import com.calralor.service.BluetoothChatService;
import com.calralor.utility.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceListActivity extends AppCompatActivity {

    private static final String TAG = BluetoothDeviceListActivity.class.getName();
    private TextView txt_title, idTvSelectCar;
    private ImageView img_back;
    private ListView deviceListView;
    private BluetoothAdapter mAdapter;
    private BluetoothDeviceAdapter bluetoothDeviceAdapter;
    /**
     * Holds the BDevice entries built from bonded devices and backs the list adapter.
     */
    private List<BDevice> bDevices;
    private BluetoothChatService mChatService = null;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // The service receives mHandler and reports its events to it as Message codes.
        mChatService = new BluetoothChatService(this, mHandler);
        bDevices = new ArrayList<>();

        realm = Realm.getDefaultInstance();

        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(BluetoothDeviceListActivity.this);
                // Back and Save both hide the keyboard and leave through onBackPressed.
                onBackPressed();
            }
        });

        txt_title = findViewById(R.id.txt_title);
        txt_title.setText(getString(R.string.select_cars));

        idTvSelectCar = findViewById(R.id.idTvSelectCar);
        idTvSelectCar.setVisibility(View.VISIBLE);
        idTvSelectCar.setText(getString(R.string.save_cars));
        idTvSelectCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(BluetoothDeviceListActivity.this);
                onBackPressed();
            }
        });
        try {
            deviceListView = findViewById(R.id.deviceListView);
            // Default Bluetooth adapter, used to list the paired devices
            mAdapter = BluetoothAdapter.getDefaultAdapter();

            for (BluetoothDevice bt : getBondedDevices(mAdapter)) {
                BDevice mDevice = new BDevice(bt.getName(), bt.getAddress(), bt.getBondState());
                bDevices.add(mDevice);
            }
            // An adapter is set only when at least one paired device exists; otherwise the
            // no-content view is shown.
            if (bDevices.size() > 0) {
                bluetoothDeviceAdapter = new BluetoothDeviceAdapter(bDevices, this);
                deviceListView.setAdapter(bluetoothDeviceAdapter);
            } else {
                deviceListView.setEmptyView(findViewById(R.id.idTvNoContentFound));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bonded set, or an empty set in place of null, so the caller can loop without a
     * null check.
     */
    private static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter mAdapter) {
        Set<BluetoothDevice> deviceSet = mAdapter.getBondedDevices();
        if (deviceSet == null)
            deviceSet = new HashSet<>();
        return deviceSet;
    }

    /**
     * Main-thread handler for BluetoothChatService messages, keyed by msg.what. Any code not
     * listed here, such as 4, is ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // state change: nothing to do
                    break;
                case 2:
                    // For a read message, msg.obj holds the buffer and msg.arg1 the number of
                    // bytes received, so only that many are decoded.
                    byte[] readBuf = (byte[]) msg.obj;
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    break;
                case 3:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    break;
                case 5:
                    if (null != BluetoothDeviceListActivity.this) {
                        // The toast text comes from the "toast" entry of the message's data
                        // bundle.
                        Toast.makeText(BluetoothDeviceListActivity.this, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (mChatService != null) {
            // Only start the chat service when it is idle (STATE_NONE)
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                mChatService.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mChatService is created in onCreate, so it is set by the time this runs.
        mChatService.stop();
        if (realm != null) {
            realm.close();
        }
    }
}
