/*
 * Scans BLE for devices whose names start with a configurable prefix (default "BLUFI"), recording
 * the latest RSSI per device. A single-thread executor polls once a second, snapshots the map,
 * sorts it strongest first and posts the list to the UI thread. When the 4-second window ends, the
 * final update either opens the Wi-Fi password step for the strongest device, or rescans, allowing
 * two retries. If the retries also find nothing, it offers an AP-mode dialog. Scan callbacks, the
 * poll thread and the UI thread share the synchronized RSSI map, and onDestroy shuts the pool down
 * so late UI posts are skipped.
 */
package com.calralor.fragment.new_process;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.activities.new_process.NewLinkDeviceRegistrationProcessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.utility.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import libs.espressif.ble.EspBleUtils;
import libs.espressif.ble.ScanListener;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class SStep7ConnectnigViaBlufiFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SStep7ConnectnigViaBlufiFragment.class.getSimpleName();

    /**
     * Scan window in milliseconds from mScanStartTime; with one-second sleeps the loop exits on
     * the first tick past 4000 ms, about the fifth.
     */
    private static final long TIMEOUT_SCAN = 4000L;

    /**
     * Single thread, so a retry's poll task queues behind the previous one; its shutdown state
     * also tells posted UI work to stop.
     */
    private ExecutorService mThreadPool;

    private ScanCallback mScanCallback;
    /**
     * Volatile because scan() sets it on the UI thread while the poll thread reads it.
     */
    private volatile long mScanStartTime;

    private List<BluetoothDevice> mBleList;
    /**
     * Filled by scan callbacks and read by the poll thread and adapter, hence the synchronized
     * wrapper.
     */
    private Map<BluetoothDevice, Integer> mDeviceRssiMap;
    private Future mUpdateFuture;

    private BleAdapter mBleAdapter;
    private String mBlufiFilter;
    /**
     * Starting at 0 with a limit of 2 gives three scans in all (0→1, 1→2, then 2 shows the AP
     * popup).
     */
    private int totalRetry = 0;

    private PulsatorLayout pulsatorLayout;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(R.layout.new_connecting_blufi_fragment, container, false);
            view.findViewById(R.id.img_back).setOnClickListener(this);

            TextView top_title = view.findViewById(R.id.txt_title);
            top_title.setText(getString(R.string.configured_wifi));

            ImageView idIvDoneProcess = view.findViewById(R.id.idIvDoneProcess);
            idIvDoneProcess.setOnClickListener(this);
            idIvDoneProcess.setImageResource(R.drawable.ic_cross);
            idIvDoneProcess.setVisibility(View.VISIBLE);

            pulsatorLayout = view.findViewById(R.id.pulsatorLayout);
            pulsatorLayout.start();

            // init must run before scan(), which uses the map, list, adapter, callback and pool it
            // creates.
            init();

            scan();


            return view;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            e.printStackTrace();
        }
        return null;
    }

    private void init() {
        mThreadPool = Executors.newSingleThreadExecutor();

        mBleList = new LinkedList<>();
        mBleAdapter = new BleAdapter();

        mDeviceRssiMap = Collections.synchronizedMap(new HashMap<>());
        mScanCallback = new ScanCallback();
    }

    private void scan() {


        // Clearing first means a retry ranks only devices seen during its own window.
        mDeviceRssiMap.clear();
        mBleList.clear();
        mBleAdapter.notifyDataSetChanged();

        // An empty prefix setting turns off name filtering in ScanCallback.
        mBlufiFilter = (String) MyApplication.getInstance().settingsGet("esp_settings_ble_prefix",
                "BLUFI");


        // The start time is taken before scanning begins so the timeout covers every callback.
        mScanStartTime = SystemClock.elapsedRealtime();
        EspBleUtils.startScanBle(mScanCallback);


        // The loop ends on interruption (cancel(true) or shutdownNow) or timeout; otherwise each
        // tick pushes a non-final update.
        mUpdateFuture = mThreadPool.submit(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                long time = SystemClock.elapsedRealtime();
                if (time - mScanStartTime > TIMEOUT_SCAN) {
                    break;
                }

                onIntervalScanUpdate(false);
            }


            // Whenever the loop ends, the scan is stopped and one final update with stop=true
            // decides what happens next.
            EspBleUtils.stopScanBle(mScanCallback);
            onIntervalScanUpdate(true);

        });
    }


    private void onIntervalScanUpdate(boolean stop) {

        Map<BluetoothDevice, Integer> snapshot;
        // Iterating a synchronizedMap requires holding its lock, so the copy is made inside it and
        // sorted outside.
        synchronized (mDeviceRssiMap) {
            snapshot = new HashMap<>(mDeviceRssiMap);
        }
        List<BluetoothDevice> devices = new LinkedList<>(snapshot.keySet());
        // Descending by RSSI: {A:-70, B:-45} sorts to [B, A], so index 0 is the strongest signal.
        Collections.sort(devices, (dev1, dev2) -> {
            Integer rssi1 = snapshot.get(dev1);
            Integer rssi2 = snapshot.get(dev2);
            return rssi2.compareTo(rssi1);
        });
        FragmentActivity activity = getActivity();
        // No activity means the fragment is detached, so the update is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread, because the fragment may be destroyed between
            // posting and running.
            if (mThreadPool.isShutdown() || getActivity() == null) {
                return;
            }
            mBleList.clear();
            mBleList.addAll(devices);
            mBleAdapter.notifyDataSetChanged();

            if (stop) {
                if (mBleList.size() > 0) {
                    stopScan();
                    gotoDevice(mBleList.get(0));
                } else {
                    Toast.makeText(getActivity(), "Didn't find any Tailwind device. Retrying...", Toast.LENGTH_SHORT).show();
                    // This runs on the UI thread; scan() resets the map and timer and submits a
                    // new poll task.
                    if (totalRetry < 2) { // check limit of max retry
                        totalRetry++;
                        scan();
                    } else {
                        showPopupForAPMode(); //  show ap mode popup .

                    }
                }
            }

        });
    }

    /**
     * Non-cancelable dialog: OK puts the AP instruction step in this step's place, while Cancel
     * closes the Wi-Fi edit host or pops back for other hosts.
     */
    public void showPopupForAPMode() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_configuration_with_ap_mode, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false).create();
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (!dialog.isShowing()) {
                Button idbtnOK = view.findViewById(R.id.idBtnTapOk);
                Button idBtnCancel = view.findViewById(R.id.idBtnTapCancel);
                idbtnOK.setOnClickListener(v -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Same queued pop-then-add as elsewhere, so back from the AP step skips this
                    // scanning step.
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, new SStep8_1InstructionConfigureAPWifiFragment()).addToBackStack(SStep8_1InstructionConfigureAPWifiFragment.class.getName()).commit();

                });

                idBtnCancel.setOnClickListener(v -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                        getActivity().finish();
                    } else {
                        getFragmentManager().popBackStack();
                    }

                });
                dialog.show();
            }
        } // check is activity is destroyed or not

    }

    /**
     * The chosen device is passed as a Parcelable under "key_ble_device"; nothing happens if the
     * fragment manager is null.
     */
    private void gotoDevice(BluetoothDevice bluetoothDevice) {
        if (getFragmentManager() != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_ble_device", bluetoothDevice);
            SStep8ConfigureWifiPasswordFragment SStep8ConfigureWifiPasswordFragment = new SStep8ConfigureWifiPasswordFragment();
            SStep8ConfigureWifiPasswordFragment.setArguments(bundle);
            try {
                // A failed transaction, such as a commit after state is saved, is printed and
                // navigation is skipped.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().add(R.id.idLlFragmentContainer, SStep8ConfigureWifiPasswordFragment).addToBackStack(SStep8ConfigureWifiPasswordFragment.class.getName()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("TAG", "@@@@@@@@@@onDestroy: @@@@@@@@@@@@");

        // Stopping the scan, then shutdownNow interrupts the poll thread, and isShutdown makes
        // pending UI posts return early.
        stopScan();
        mThreadPool.shutdownNow();
    }

    /**
     * Stops the BLE scan and interrupts the poll task; failures are logged through Utils.appendLog
     * unless the activity is destroyed.
     */
    private void stopScan() {

        try {

            EspBleUtils.stopScanBle(mScanCallback);
            if (mUpdateFuture != null) {
                mUpdateFuture.cancel(true);
            }

        } catch (Exception e) {
            if (!(getActivity().isDestroyed())) {
                Utils.appendLog(getActivity(), TAG, TAG + " Catch=>" + e.toString(), AppConstant.COLOR_RED);
            }
        }
    }


    /**
     * Binds each entry of mBleList to a two-line row: the name (or "Unknown"), then the address
     * and current RSSI.
     */
    private class BleAdapter extends RecyclerView.Adapter<BleHolder> {


        @NonNull
        @Override
        public BleHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            return new BleHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BleHolder holder, int pos) {
            BluetoothDevice device = mBleList.get(pos);

            holder.device = device;

            String name = device.getName() == null ? "Unknown" : device.getName();
            holder.nameText.setText(name);

            // RSSI is read live from the map; if the device is no longer there, %d prints "null".
            String desc = String.format(Locale.ENGLISH, "%s %d", device.getAddress(), mDeviceRssiMap.get(device));
            holder.detailText.setText(desc);
        }

        @Override
        public int getItemCount() {
            return mBleList.size();
        }
    }

    /**
     * Row holder that remembers its bound device; tapping a row only stops the scan.
     */
    private class BleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView detailText;


        BluetoothDevice device;

        BleHolder(View view) {
            super(view);

            nameText = view.findViewById(android.R.id.text1);
            detailText = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            stopScan();
        }
    }

    private class ScanCallback implements ScanListener {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // If a prefix is set, unnamed devices and names lacking it are dropped; the check is
            // case-sensitive, so with "BLUFI", "BLUFI_1" passes and "blufi_1" does not.
            if (!TextUtils.isEmpty(mBlufiFilter) && (name == null || !name.startsWith(mBlufiFilter))) {
                return;
            }

            // A later sighting replaces the earlier RSSI, so the map holds the latest reading for
            // each device.
            mDeviceRssiMap.put(device, rssi);

        }
    }

    /**
     * Back pops this step; the cross asks whichever of the three hosts is running, matched by
     * simple class name, to confirm exit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.idIvDoneProcess:
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewLinkDeviceRegistrationProcessActivity.class.getSimpleName())) {
                    ((NewLinkDeviceRegistrationProcessActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewEditDeviceWiFiConfigurationActivity.class.getSimpleName())) {
                    ((NewEditDeviceWiFiConfigurationActivity) getActivity()).exitConfirmation(true);
                }
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NewRegistrationProcessActivityActivity.class.getSimpleName())) {
                    ((NewRegistrationProcessActivityActivity) getActivity()).exitConfirmation(true);
                }
                break;
        }
    }

}
