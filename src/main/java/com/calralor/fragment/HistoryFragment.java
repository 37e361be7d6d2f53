/*
 * Shows the door event history for one device. onCreateView reads the device id and name from the
 * arguments built by newInstance, sets up the toolbar and list, and requests history at once
 * through WebserviceWrapper with request code 22. The reply arrives in onResponse, which passes it
 * to onResponseDoorHistory. On success, fillHistoryData passes each timestamp through
 * Utility.convertUtcToLocal, fills garage names from the Realm Garage table, and rebuilds
 * finalData with a date header row before each day's entries. The Realm instance opened in
 * onCreateView is shared with fillHistoryData and closed in onDestroyView.
 */
package com.calralor.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.adapter.DoorHistoryAdapter;
import com.calralor.model.Attributes;
import com.calralor.model.DoorHistory;
import com.calralor.model.Garage;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryFragment extends Fragment implements WebserviceWrapper.WebserviceResponse {
    private static final String TAG = HistoryFragment.class.getName();
    private TextView empty_view;
    private DoorHistoryAdapter mAdapter;
    /**
     * Working copy of the server entries; its timestamps, garage ids, names and messages are
     * rewritten in place by fillHistoryData.
     */
    private ArrayList<DoorHistory> historyList = new ArrayList<>();
    /**
     * Rows handed to the adapter: header rows with gtrack_id -1 carrying only a yyyy-MM-dd day,
     * mixed with entries. It is cleared and refilled in place rather than reassigned, then
     * notifyDataSetChanged is called.
     */
    private ArrayList<DoorHistory> finalData = new ArrayList<>();
    private RecyclerView idRvHistory;
    private String deviceId, deviceName;
    private Realm realm;
    private TextView titleTextView;
    private ImageView idIvMenu;
    private TextView idTvDate;
    private ImageView idIvHelp;

    public static HistoryFragment newInstance(String deviceId, String deviceName) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateView.
        args.putString("device_id", deviceId);
        args.putString("device_name", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // getArguments is only set when the fragment comes from newInstance, so other construction
        // paths reach this line without arguments.
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name");

        // Must stay open until onDestroyView, because fillHistoryData queries Garage through it
        // when the asynchronous reply arrives.
        realm = Realm.getDefaultInstance();
        titleTextView = view.findViewById(R.id.txt_title);
        empty_view = view.findViewById(R.id.empty_view);
        idTvDate = view.findViewById(R.id.idTvDate);
        titleTextView.setText(getString(R.string.history_title, deviceName));
        titleTextView.setTextSize(14);
        idIvMenu = view.findViewById(R.id.idIvMenu);
        idIvMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));

        idIvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        idIvHelp = view.findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example"));
                startActivity(urlIntent);

            }
        });

        idRvHistory = view.findViewById(R.id.idRvHistory);
        // Keeps the floating idTvDate label showing the day of the first visible row.
        idRvHistory.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                LinearLayoutManager manager = (LinearLayoutManager) idRvHistory.getLayoutManager();
                int pos = manager.findFirstVisibleItemPosition();
                // Position 0 is always the first day's header row, which already shows its own
                // date, so the label is hidden there.
                if (pos == 0) {
                    idTvDate.setVisibility(View.GONE);
                } else {
                    idTvDate.setVisibility(View.VISIBLE);
                }

                // Formatting or indexing failures are printed and ignored, so the label keeps its
                // previous text.
                try {
                    String dataStripped = Utility.formatDate(finalData.get(pos).getDatetime(), "yyyy-MM-dd", "MMM dd, yyyy");
                    idTvDate.setText(dataStripped);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The adapter is built over finalData while it is still empty; rows appear once the reply
        // refills the list.
        mAdapter = new DoorHistoryAdapter(getActivity(), finalData);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        idRvHistory.setLayoutManager(mLayoutManager);
        idRvHistory.setItemAnimator(new DefaultItemAnimator());
        idRvHistory.setAdapter(mAdapter);

        callApiGetHistory();

        return view;
    }

    private void callApiGetHistory() {
        Attributes attrib = new Attributes();
        // This is the same all-zero timestamp that fillHistoryData later skips when it builds day
        // keys.
        attrib.setDatetime("0000-00-00 00:00:00");
        attrib.setDeviceId(deviceId);

        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                // The 22 passed here is the request code that onResponse switches on; changing one
                // requires changing the other.
                new WebserviceWrapper(getActivity(), attrib, HistoryFragment.this, true).new WebserviceCaller().execute(new Integer[]{22});
            } catch (Exception ex) {
                // Closes the dialog opened just above if starting the call throws, since no reply
                // will come to close it.
                Utility.dismissProgressDialog();
                Log.e(TAG, ex.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResponse(int requestCode, Object result, Exception error) {
        try {
            switch (requestCode) {
                case 22:
                    onResponseDoorHistory(result, error);
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "onResponse Exception : " + ex.toString());
        }
    }

    private void onResponseDoorHistory(Object result, Exception error) {
        // Dismissed first so that every outcome below, including the catch, leaves no dialog open.
        Utility.dismissProgressDialog();
        try {
            if (result != null) {
                // If the result is not a ResponseHandler, the cast throws and the catch shows the
                // " Authentication failed" popup.
                ResponseHandler responseHandler = (ResponseHandler) result;
                if (responseHandler != null && responseHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                } else if (responseHandler != null && responseHandler.getStatus() == 1) {
                    // With status 1 and an empty list, the previous rows and view visibility stay
                    // as they were.
                    if (responseHandler.getDoorHistory().size() > 0) {
                        fillHistoryData(responseHandler.getDoorHistory());
                    }
                }
            } else if (error != null) {
                // Error types other than these two show no popup.
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                }
            }

            // A reply with neither result nor error is treated as a network failure.
            if (error == null && result == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    /**
     * Builds the displayed list in two passes: the first normalises timestamps and collects unique
     * days in order of first appearance; the second resolves garage names and inserts headers. It
     * is only called here with a non-empty list.
     */
    private void fillHistoryData(List<DoorHistory> mDoorHistory) {
        Date date = null;
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Both lists are cleared so that a repeated reply replaces the rows rather than appending
        // to them.
        historyList.clear();
        finalData.clear();

        if (mDoorHistory != null && mDoorHistory.size() > 0) {
            historyList.addAll(mDoorHistory);
            List<String> uniqueDate = new ArrayList<String>();
            for (int i = 0; i < historyList.size(); i++) {
                if (historyList.get(i).getDatetime() != null && historyList.get(i).getDatetime() != "" && !historyList.get(i).getDatetime().isEmpty()) {
                    String testDateString = Utility.convertUtcToLocal(historyList.get(i).getDatetime(), getString(R.string.yyyyMMddHHmmss));
                    // Sentinel timestamps are left unchanged and add no day key.
                    if (!testDateString.equalsIgnoreCase("0000-00-00 00:00:00")) {
                        try {
                            //Converting the input String to Date
                            date = utcFormat.parse(testDateString);
                            if (mDoorHistory != null) {
                                String abc = localFormat.format(date);
                                historyList.get(i).setDatetime(abc);
                                // The first ten characters are the yyyy-MM-dd part, used as the
                                // day key and as the header text.
                                String dataStripped = historyList.get(i).getDatetime().substring(0, 10);
                                if (!uniqueDate.contains(dataStripped)) {
                                    uniqueDate.add(dataStripped);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            int flage = 0;
            int countNo = 0;
            for (int i = 0; i < historyList.size(); i++) {
                // Entries with no full name get no row, although their day was already added to
                // uniqueDate.
                if (historyList.get(i).getFullName() == null || historyList.get(i).getFullName().isEmpty()) {
                    continue;
                }

                // A ### in the message is a placeholder that is replaced with the garage name.
                if (historyList.get(i).getMessage().contains("###")) {
                    int garage_val = 0;
                    String status = historyList.get(i).getStatus();
                    // Status strings map by magnitude: 1, 5 and 11 give 1; 2, 6 and 12 give 2; 4,
                    // 8 and 14 give 4. Any other value leaves 0. For example, "-6" gives 2.
                    if (status.equalsIgnoreCase("1") || status.equalsIgnoreCase("-1")
                            || status.equalsIgnoreCase("5") || status.equalsIgnoreCase("-5")
                            || status.equalsIgnoreCase("11") || status.equalsIgnoreCase("-11")) {
                        garage_val = 1;
                    } else if (status.equalsIgnoreCase("2") || status.equalsIgnoreCase("-2")
                            || status.equalsIgnoreCase("6") || status.equalsIgnoreCase("-6")
                            || status.equalsIgnoreCase("12") || status.equalsIgnoreCase("-12")) {
                        garage_val = 2;
                    } else if (status.equalsIgnoreCase("4") || status.equalsIgnoreCase("-4")
                            || status.equalsIgnoreCase("8") || status.equalsIgnoreCase("-8")
                            || status.equalsIgnoreCase("14") || status.equalsIgnoreCase("-14")) {
                        garage_val = 4;
                    }
                    int curVal = garage_val;
                    // The Garage id looked up is the entry's device id plus garage_val.
                    Garage mGarage = realm.where(Garage.class).equalTo("id", historyList.get(i).getDevice_id() + curVal).findFirst();
                    if (mGarage != null) {
                        String garageName = mGarage.getGarageName();
                        historyList.get(i).setGarage_id(historyList.get(i).getDevice_id() + garage_val);
                        historyList.get(i).setGarage_name(garageName);
                        historyList.get(i).setMessage(historyList.get(i).getMessage().replaceAll("###", garageName));
                    } else {
                        // With no matching garage, the name becomes "#" and the message keeps its
                        // ### placeholder.
                        historyList.get(i).setGarage_name("#");
                    }
                } else {
                    // Messages without the placeholder get a garage id built from the device id
                    // and the raw status string.
                    historyList.get(i).setGarage_id(historyList.get(i).getDevice_id() + historyList.get(i).getStatus());
                }


                // A date header row (gtrack_id -1) is inserted before the first entry of each day
                if (countNo < uniqueDate.size()) {
                    // Trace for kept entries on days A, A, B with uniqueDate [A, B]. The first
                    // entry gets header A because flage is 0. The second matches A and is
                    // appended. The third does not match, so countNo becomes 1 and header B is
                    // inserted. This lines up only when entries arrive grouped by day in the order
                    // their days first appeared.
                    if (flage != 0 && historyList.get(i).getDatetime().contains(uniqueDate.get(countNo))) {
                        finalData.add(historyList.get(i));
                    } else {
                        // The first kept entry's header uses uniqueDate[0]. Later mismatches move to
                        // the next day.
                        if (flage != 0) {
                            countNo++;
                        }
                        // Once countNo passes the last unique day, later entries are no longer
                        // added.
                        if (countNo < uniqueDate.size()) {
                            DoorHistory mDoorHistory1 = new DoorHistory();
                            mDoorHistory1.setGtrack_id(-1);
                            mDoorHistory1.setDatetime(uniqueDate.get(countNo));
                            finalData.add(mDoorHistory1);
                            finalData.add(historyList.get(i));
                        }
                        flage = 1;
                    }
                }
            }
            // The list and empty view are switched only after finalData is fully rebuilt.
            mAdapter.notifyDataSetChanged();
            idRvHistory.setVisibility(View.VISIBLE);
            empty_view.setVisibility(View.GONE);
        } else {
            idRvHistory.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Closes the instance opened in onCreateView. After this, fillHistoryData's Garage lookup
        // cannot use it.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroyView();
    }
}
