/*
 * Static helpers for an Android app: popup dialogs, Bluetooth, Wi‑Fi and location checks, zip
 * extraction, a file log, MQTT publishing, Realm lookups and time-zone arithmetic for schedule
 * checks. The dialog builders share two static fields. The V2 variants reuse the single Dialog in
 * dialog, and almost every builder stores its callback in onDoubleButtonDialogClickListener, which
 * the click handlers read only when a click happens. So the most recent builder call receives
 * clicks from every dialog still on screen. checkAccessibilityOfGuestUser combines
 * getCurrentUTCDateTime, getUTCMillsFromHHMM and isScheduleAccessTimeValid to decide access.
 * appendLog keeps a per-device log file in the cache directory that is cleared every few days.
 */
package com.calralor.utility;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.auth0.android.jwt.JWT;
import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.ScheduleAccess;
import com.calralor.model.User;
import com.calralor.model.sub_model.MetaAlert;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.KeyGenerator;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class Utils {

    /**
     * Used as the log tag by most Log calls and appendLog entries in this class.
     */
    final static String TAG = Utils.class.getSimpleName();
    /**
     * Shared dialog created lazily by initDialog and the V2 builders. Nothing in this class sets
     * it back to null, so the Context of the first caller stays its owner and later calls only
     * replace its content.
     */
    public static Dialog dialog = null;
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, used by bytesToHex to emit uppercase
     * digits.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Overwritten by each builder that takes a listener. Button handlers read this field at click
     * time, not the parameter they were given, so a dialog built earlier sends its clicks to
     * whichever listener was stored last.
     */
    public static OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener;
    /**
     * Holds the last toast shown by showToast so the next call can cancel it before showing a new
     * one.
     */
    public static Toast toast;


    /**
     * Each byte is masked to 0–255 and split into a high and a low nibble, and each nibble picks
     * one character from hexArray. For example, {0x0A, 0x1F} gives "0A1F" and a byte of -1 gives
     * "FF". The output is twice the input length, and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Sends an enable or disable request only when the current state differs, and returns that
     * request's result. If the adapter is already in the requested state it returns true without
     * touching it.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        } else if (!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    /**
     * Hides the keyboard only when the activity has a focused view with a window token. With no
     * focus the call does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            if (activity.getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Builds a fresh dialog on every call, so repeated calls stack separate dialogs. The button
     * only dismisses it, and any exception while inflating or showing is printed and swallowed.
     */
    public static void showSingleButtonPopupWindow(Context context,String message){
        try {
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Permissions library shows the rationale and settings dialogs, and message is used both
     * as the rationale and as the settings text. On grant the listener gets onOkClick(null), and
     * on denial it gets onCancelClick(null), so both handlers receive a null Dialog.
     */
    public static void checkDeviceRequestedPermission(final Context context, final String[] permission, String message,final OnDoubleButtonDialogClickListener listener){

        Permissions.check(context/*context*/, permission, message/*rationale*/, new Permissions.Options()
                        .setSettingsText(message)
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning"),
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        listener.onOkClick(null);
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        listener.onCancelClick(null);
                    }
                });
    }

    /**
     * Creates the shared dialog with this context only on the first call. Later calls return the
     * existing instance and ignore their context.
     */
    public static Dialog initDialog(Context context) {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.CustomDialogTheme);
        }
        return dialog;
    }

    /**
     * Full-screen dialog showing a remote agreement page in a WebView with accept and decline
     * buttons. Nothing here dismisses it, so the stored listener must close the dialog it
     * receives.
     */
    public static void showAgreementDialogWithListener(final Context context, final String agreDate, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.agreement);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        TextView btnAccept = dialog.findViewById(R.id.btn_agreement_accept);
        TextView btnDecline = dialog.findViewById(R.id.btn_agreement_decline);

        // Both handlers go through the static field rather than the parameter, so a later builder
        // call redirects these buttons to its own listener.
        btnDecline.setOnClickListener(view -> Utils.onDoubleButtonDialogClickListener.onCancelClick(dialog));
        btnAccept.setOnClickListener(view -> Utils.onDoubleButtonDialogClickListener.onOkClick(dialog));

        WebView webView = dialog.findViewById(R.id.wv_agreement_text);
        // Sets UTF-8 as the default text encoding and clears history and cache, including disk
        // files, so each opening fetches the page again.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setLongClickable(true);
        webView.clearHistory();
        webView.clearCache(true);


        // Consuming the long click here blocks the WebView's own long-press handling, even though
        // long clicks are enabled on the line above.
        webView.setOnLongClickListener(v -> {
            // Consume long clicks so no text selection menu appears
            return true;
        });
        // Each client owns one ProgressDialog. It is shown with a message when a page starts and
        // dismissed when it finishes, and errors from either step are logged or ignored so the
        // page load continues.
        webView.setWebViewClient(new WebViewClient() {
            private ProgressDialog progressDialog = new ProgressDialog(context);

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    progressDialog.setMessage(context.getString(R.string.PleaseWaitEULA));
                    progressDialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "onPageStarted: " + e.toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });

        // The dialog is shown right after the load starts, without waiting for onPageFinished. The
        // progress dialog covers the loading time.
        webView.loadUrl("https://connect.vendor.example/garage_app_ws/view/eula.html");
        dialog.show();
    }

    /**
     * Same layout and buttons as the agreement dialog but loads the privacy page. It also records
     * in SessionManagement that the page was shown.
     */
    public static void showPrivacyPolicy(final Context context, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.privacy_policy);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        TextView btnAccept = dialog.findViewById(R.id.btn_agreement_accept);
        TextView btnDecline = dialog.findViewById(R.id.btn_agreement_decline);

        btnDecline.setOnClickListener(view -> Utils.onDoubleButtonDialogClickListener.onCancelClick(dialog));
        btnAccept.setOnClickListener(view -> Utils.onDoubleButtonDialogClickListener.onOkClick(dialog));

        WebView webView = dialog.findViewById(R.id.wv_agreement_text);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setLongClickable(true);
        webView.clearHistory();
        webView.clearCache(true);


        webView.setOnLongClickListener(v -> {
            // Consume long clicks so no text selection menu appears
            return true;
        });
        webView.setWebViewClient(new WebViewClient() {
            private ProgressDialog progressDialog = new ProgressDialog(context);

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    progressDialog.setMessage(context.getString(R.string.PleaseWaitPrivacyPolicy));
                    progressDialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "onPageStarted: " + e.toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });

        webView.loadUrl("https://vendor.example/pages/privacy-policy");
        dialog.show();
        // The flag is written as soon as the dialog is shown, not on accept. The key includes the
        // app version code, so for example version 12 writes "privacy_policy12" and a new version
        // code starts from an unset key.
        SessionManagement.setBoolean(context, "privacy_policy" + Utility.appVersionCode(context), true);
    }

    /**
     * Non-cancelable dialog that plays a bundled video once with sound off. When playback
     * completes it calls onOkClick with this dialog. It has no close control of its own, so the
     * listener must dismiss it.
     */
    public static void showAnimatedVideo(final Context context, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.animated_video);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        VideoView vvDevice = dialog.findViewById(R.id.idVvDevice);
        // Looping and volume can only be set on the MediaPlayer, which exists once the video is
        // prepared, so they are applied in this callback.
        vvDevice.setOnPreparedListener(mediaPlayer -> {
            // Play once, muted
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(0, 0);

        });
        vvDevice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
            }
        });

        vvDevice.setMediaController(null);

        // Builds an android.resource URI from the package name and the numeric raw resource id, so
        // the video plays from the APK without being copied to storage.
        vvDevice.setVideoURI(Uri.parse("android.resource://"
                + context.getPackageName() + "/" + R.raw.power_up_device_video));

        vvDevice.start();

        dialog.show();
    }

    /**
     * Like showSingleButtonPopupWindow, but the button calls the stored listener instead of
     * dismissing. The listener must dismiss the dialog.
     */
    public static void showSingleButtonPopupWindowWithClick(final Context context, String message, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the shared dialog. setContentView replaces any earlier content and the new click
     * handler is bound, and show is skipped when the dialog is already visible, so a showing
     * dialog just swaps to the new message.
     */
    public static void showSingleButtonPopupWindowWithClickV2(final Context context, String message, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, R.style.CustomDialogTheme);
            }
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);

                }
            });
            // Skipping show on an already visible shared dialog prevents stacking the same window
            // twice.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders message as HTML through Html.fromHtml in the shared dialog. isCancelOutside controls
     * both back-button cancelling and outside-touch cancelling.
     */
    public static void showSingleButtonPopupWindowHtmlWithListTagWithClickV2(final Context context, String message, String title, String btnText, boolean isCancelOutside, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, R.style.CustomDialogTheme);
            }
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog_list_tag_with_title);
            dialog.setCancelable(isCancelOutside);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            TextView tvTitle = dialog.findViewById(R.id.idTvTitle);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(Html.fromHtml(message));
            tvTitle.setText(title);
            tvOk.setText(btnText);

            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
                }
            });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button HTML variant on the shared dialog. The positive button calls onOkClick and the
     * negative one calls onCancelClick, and neither dismisses the dialog.
     */
    public static void showDoubleButtonPopupWindowHtmlWithListTagWithClickV2(final Context context, String message, String title, String btnPosText, String btnNegText, boolean isCancelOutside, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, R.style.CustomDialogTheme);
            }
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.double_button_dialog_with_title);
            dialog.setCancelable(isCancelOutside);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            TextView tvBtnYes = dialog.findViewById(R.id.idBtnYes);
            TextView tvBtnNo = dialog.findViewById(R.id.idBtnNo);
            TextView tvTitle = dialog.findViewById(R.id.idTvTitle);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(Html.fromHtml(message));
            tvTitle.setText(title);
            tvBtnYes.setText(btnPosText);
            tvBtnNo.setText(btnNegText);

            tvBtnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
                }
            });
            tvBtnNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.onDoubleButtonDialogClickListener.onCancelClick(dialog);

                }
            });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * More than one alert button selects the two-button layout. The page at the fixed base URL
     * plus getWebURL() is loaded without cache. Button 0 maps to onOkClick and button 1 to
     * onCancelClick. With an empty button list the single layout is chosen and get(0) throws; the
     * catch prints the error and the dialog is not shown.
     */
    public static void showPopupForAdminAlertV2(final Context context, final MetaAlert metaAlert, boolean isCancelOutside, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, R.style.CustomDialogTheme);
            }
            TextView tvBtnYes, tvBtnNo;
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            //noinspection ConstantConditions alert_button
            if (metaAlert.getAndroid().getAlertButton().size() > 1) {
                dialog.setContentView(R.layout.double_button_dialog_admin_alert);

            } else {
                dialog.setContentView(R.layout.single_button_dialog_admin_alert);

            }
            dialog.setCancelable(isCancelOutside);
            dialog.setCanceledOnTouchOutside(isCancelOutside);

            WebView wvAdminAlert;
            wvAdminAlert = dialog.findViewById(R.id.wvAdminAlert);
            // The web path from the alert is appended to a fixed host prefix, so getWebURL() must
            // hold a relative path.
            wvAdminAlert.loadUrl("https://connect.vendor.example/garage_app_ws/" + metaAlert.getAndroid().getWebURL());

            wvAdminAlert.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wvAdminAlert.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            wvAdminAlert.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Marks this alert id as seen once its page finishes loading. The key is
                    // META_KEY_ADMIN_ALERT followed by the id, and it is written again on every
                    // page finish, including redirects.
                    SessionManagement.setBoolean(context, AppConstant.META_KEY_ADMIN_ALERT + metaAlert.getAndroid().getId(), true);

                }
            });

            tvBtnYes = dialog.findViewById(R.id.idBtnYes);
            tvBtnYes.setText(metaAlert.getAndroid().getAlertButton().get(0).getText());
            tvBtnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
                }
            });

            if (metaAlert.getAndroid().getAlertButton().size() > 1) {
                tvBtnNo = dialog.findViewById(R.id.idBtnNo);
                tvBtnNo.setText(metaAlert.getAndroid().getAlertButton().get(1).getText());
                tvBtnNo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.onDoubleButtonDialogClickListener.onCancelClick(dialog);

                    }
                });
            }

            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Video dialog on the shared instance with a transparent background. Both completion and the
     * cancel image button call onOkClick, so the listener cannot tell a skip from a finished
     * video.
     */
    public static void showAnimatedVideoV2(final Context context, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        if (dialog == null) {
            dialog = new Dialog(context);
            // requestWindowFeature must run before content is set, so it is applied only when this
            // method creates the shared dialog. If another builder created it first, it keeps that
            // builder's window setup.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
        dialog.setContentView(R.layout.animated_video);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        VideoView vvDevice = dialog.findViewById(R.id.idVvDevice);
        vvDevice.setOnPreparedListener(mediaPlayer -> {
            // Play once, muted
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(0, 0);
        });
        vvDevice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
            }
        });
        ImageButton idIbCancel = dialog.findViewById(R.id.idIbCancel);
        idIbCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
            }
        });

        vvDevice.setMediaController(null);

        vvDevice.setVideoURI(Uri.parse("android.resource://"
                + context.getPackageName() + "/" + R.raw.power_up_device_video));
        vvDevice.start();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Privacy dialog on the shared instance. Unlike showPrivacyPolicy, it does not write the
     * session flag.
     */
    public static void showPrivacyPolicyV2(final Context context, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
        dialog.setContentView(R.layout.privacy_policy);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView btnAccept = dialog.findViewById(R.id.btn_agreement_accept);
        TextView btnDecline = dialog.findViewById(R.id.btn_agreement_decline);
        btnDecline.setOnClickListener(view -> Utils.onDoubleButtonDialogClickListener.onCancelClick(dialog));
        btnAccept.setOnClickListener(view -> Utils.onDoubleButtonDialogClickListener.onOkClick(dialog));
        WebView webView = dialog.findViewById(R.id.wv_agreement_text);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setLongClickable(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.setOnLongClickListener(v -> {
            // Consume long clicks so no text selection menu appears
            return true;
        });
        webView.setWebViewClient(new WebViewClient() {
            private ProgressDialog progressDialog = new ProgressDialog(context);

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    progressDialog.setMessage(context.getString(R.string.PleaseWaitPrivacyPolicy));
                    progressDialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "onPageStarted: " + e.toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });
        // The dialog is shown immediately. If it is already visible, only its content and WebView
        // are replaced.
        webView.loadUrl("https://vendor.example/pages/privacy-policy");
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Overload that also sets the button label and uses the CustomeAppcompDialog style instead of
     * CustomDialogTheme.
     */
    public static void showSingleButtonPopupWindowWithClick(final Context context, String message, String btnText, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            final Dialog dialog = new Dialog(context, R.style.CustomeAppcompDialog);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setText(btnText);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload that sets the button label and lets isCancelOutside control both back-key and
     * outside-touch cancelling.
     */
    public static void showSingleButtonPopupWindowWithClick(final Context context, String message, String btnText, boolean isCancelOutside, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog);
            dialog.setCancelable(isCancelOutside);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setText(btnText);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title-and-message layout. On API 26 and newer the message is justified between words, and
     * older versions keep the layout's default alignment.
     */
    public static void showSingleButtonPopupWindowWithClick(final Context context, String title, String message, String btnText, boolean isCancelOutside, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_title_message_dialog);
            dialog.setCancelable(isCancelOutside);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            TextView tvTitle = dialog.findViewById(R.id.idTvTitle);
            tvTitle.setText(title);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvMessage.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }


            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setText(btnText);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Non-shared version of the HTML single-button dialog. Each call creates a new Dialog, so
     * several can be open at once.
     */
    public static void showSingleButtonPopupWindowHtmlWithListTagWithClick(final Context context, String message,String title, String btnText, boolean isCancelOutside, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog_list_tag_with_title);
            dialog.setCancelable(isCancelOutside);
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            TextView tvTitle = dialog.findViewById(R.id.idTvTitle);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(Html.fromHtml(message));
            tvTitle.setText(title);
            tvOk.setText(btnText);

            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Self-dismissing HTML dialog with no listener. The message is justified on API 26 and newer.
     */
    public static void showSingleButtonPopupWindowHtml(Context context, String message) {
        try {
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.single_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setGravity(2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvMessage.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }

            tvMessage.setText(Html.fromHtml(message));
            TextView tvOk = dialog.findViewById(R.id.idBtnDismiss);
            tvOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses arr in place between start and end, both inclusive, swapping the outer pair and
     * recursing inward. For example, [1,2,3,4] with 0 and 3 becomes [4,3,2,1] after two swaps.
     * start >= end returns without changes, and recursion depth is about half the range.
     */
    public static void rvereseArray(Integer[] arr, int start, int end) {
        int temp;
        if (start >= end)
            return;
        temp = arr[start];
        arr[start] = arr[end];
        arr[end] = temp;
        rvereseArray(arr, start + 1, end - 1);
    }

    /**
     * Least-squares slope of the values against positions 1..n, using integer arithmetic: (n·Σxy −
     * Σx·Σy) / (n·Σx² − (Σx)²). For [10,20,30]: n=3, Σx=6, Σy=60, Σx²=14, Σxy=140, giving
     * (420−360)/(42−36) = 10, so the result is GO. With fewer than two values the denominator is 0
     * and an ArithmeticException is thrown.
     */
    public static String UserDirectionFromLocationStack(Integer[] arr) {
        int sumX = 0;
        int sumY = 0;
        int sqX = 0;
        int siY = 0;
        int nSum = arr.length;
        int i = 0;
        while (i <= (nSum - 1)) {
            sumX = sumX + (i + 1);
            sumY = sumY + arr[i];
            sqX = sqX + (i + 1) * (i + 1);
            siY = siY + arr[i] * (i + 1);
            i++;
        }
        // Integer division truncates toward zero, so shallow trends read as STABLE. For
        // [10,11,10,12]: (440−430)/(120−100) = 10/20 = 0.
        int slop = (nSum * siY - sumX * sumY) / (nSum * sqX - (sumX * sumX));
        if (slop > 0)
            return "GO";
        else if (slop < 0)
            return "COME";
        return "STABLE";

    }

    /**
     * Same slope as UserDirectionFromLocationStack, computed over a list. Σxy is built in the
     * first loop and the other sums in the second, with positions again starting at 1, and the
     * slope is logged before being classified. A list of size 0 or 1 makes Z zero and the division
     * throws.
     */
    public static String New_UserDirectionFromLocationStack(ArrayList<Integer> arr) {
        int sumX = 0;
        int sumY = 0;
        int sqX = 0;
        int siY = 0;
        int nSum = arr.size();

        int a = 1;
        for (Integer i : arr
        ) {
            siY += i * (a++);
        }
        int X = nSum * siY;


        for (a = 1; a <= arr.size(); a++
        ) {
            sumX = sumX + a;

            sumY = sumY + arr.get(a - 1);

            sqX = sqX + (a) * (a);

        }

        int Y = sumX * sumY;
        int Z = (nSum * sqX - (sumX * sumX));
        int slop = (X - Y) / Z;
        Log.e(TAG, "New_UserDirectionFromLocationStack: " + slop);
        if (slop > 0)
            return "GO";
        else if (slop < 0)
            return "COME";

        return "STABLE";

    }

    /**
     * Both buttons only dismiss the dialog, so nothing is reported back to the caller.
     */
    public static void showDoubleButtonPopupWindow(final Activity activity, String message) {
        try {
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.double_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            ((TextView) dialog.findViewById(R.id.idBtnYes)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });
            ((TextView) dialog.findViewById(R.id.idBtnNo)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds 40 frames from cacheDir/tailwind/<name>/<name>/garage_1.png through garage_40.png in
     * ascending order, 100 ms each, about 4 s per cycle. One-shot is not set here, unlike the
     * close animation. The files must already have been extracted into the cache directory, for
     * example by unzipTrusted.
     */
    public static AnimationDrawable getOpenAnimation(Context context, String animationName) {


        AnimationDrawable open_animation = new AnimationDrawable();
        try {
            for (int i = 1; i <= 40; i++) {


                Drawable drawable;
                drawable = Drawable.createFromPath(context.getCacheDir().getAbsolutePath() + "/tailwind/" + animationName + "/" + animationName + "/garage_" + i + ".png");
                open_animation.addFrame(drawable, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return open_animation;
    }

    /**
     * Same 40 files in reverse order, 200 ms per frame, about 8 s in total. It is set to one-shot,
     * so it stops on the first frame image.
     */
    public static AnimationDrawable getCloseAnimation(Context context, String animationName) {

        AnimationDrawable close_animation = new AnimationDrawable();
        close_animation.setOneShot(true);
        try {
            for (int i = 40; i >= 1; i--) {
                Drawable drawable;
                drawable = Drawable.createFromPath(context.getCacheDir().getAbsolutePath() + "/tailwind/" + animationName + "/" + animationName + "/garage_" + i + ".png");
                close_animation.addFrame(drawable, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return close_animation;
    }

    /**
     * The Yes button calls onOkClick and then dismisses the dialog itself. The No button only
     * calls onCancelClick, so the listener must dismiss in that case.
     */
    public static void showDoubleButtonPopupWindowWithClickEvent(final Activity activity, String message, final OnDoubleButtonDialogClickListener onDoubleButtonDialogClickListener) {
        try {
            Utils.onDoubleButtonDialogClickListener = onDoubleButtonDialogClickListener;
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            //noinspection ConstantConditions
            dialog.setContentView(R.layout.double_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(message);
            ((TextView) dialog.findViewById(R.id.idBtnYes)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onOkClick(dialog);
                    dialog.dismiss();

                }
            });
            ((TextView) dialog.findViewById(R.id.idBtnNo)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utils.onDoubleButtonDialogClickListener.onCancelClick(dialog);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests the context by the protocol name "SSL" and initialises it with default key managers
     * and a fresh SecureRandom. Any failure returns null, so callers must check for null.
     */
    public static SSLContext getSSLContext() {
        try {
            SSLContext context = SSLContext.getInstance("SSL");
            // Default trust managers: server certificates are verified
            context.init(null, null, new SecureRandom());
            return context;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Each entry's canonical destination must lie inside _targetLocation, otherwise a
     * SecurityException stops extraction. Every exception, that one included, is caught and logged
     * below rather than reaching the caller, and entries already written stay on disk.
     */
    public static void unzipTrusted(String _zipFile, String _targetLocation) throws SecurityException {
        // Entries are checked and extracted one at a time in archive order, so a rejected entry
        // leaves the earlier ones extracted. The ZipFile is closed by try-with-resources.
        try {
            // Create a ZipFile to read the data
            try (ZipFile zipFile = new ZipFile(_zipFile)) {

            // Get an enumeration of the entries in the zip file
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // Iterate over the entries in the zip file
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // Rejects an entry whose canonical destination does not start with the target plus
                // a trailing separator. For example, target "/data/x" and entry "../y" resolve to
                // "/data/y", which fails the "/data/x/" prefix. The target string itself is not
                // canonicalised, so it must already be in canonical form for valid entries to
                // pass.
                if (!new File(_targetLocation, entry.getName()).getCanonicalPath().startsWith(_targetLocation.endsWith(File.separator) ? _targetLocation : _targetLocation + File.separator)) {
                    throw new SecurityException("Zip Path Traversal Vulnerability");
                } else {
                    unzipEntry(zipFile, entry, _targetLocation);
                }
            }
            }

        } catch (Exception e) {
            Log.e("Unzip zip", "Unzip exception", e);
        }
    }

    /**
     * Extracts a zip entry (file entry)
     *
     * @param zipFile
     * @param entry
     * @param outputDir
     * @throws IOException
     */
    public static void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {

        // Directory entries only create the directory. File entries create any missing parents and
        // then copy their data. If opening the output file fails, the input stream is closed
        // before the exception is rethrown.
        if (entry.isDirectory()) {
            createDir(new File(outputDir, entry.getName()));
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        Log.v("ZIP E", "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
        BufferedOutputStream outputStream;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }

        try {

            // Copies one byte per call. The buffered streams on both sides mean the underlying
            // file reads and writes happen per buffer, not per byte.
            for (int c = inputStream.read(); c != -1; c = inputStream.read()) {
                outputStream.write(c);
            }

        } finally {
            outputStream.close();
            inputStream.close();
        }

    }

    /**
     * Creates the dirs if they are missing
     *
     * @param dir
     */
    public static void createDir(File dir) {
        // An existing directory returns at once. A failed mkdirs throws RuntimeException, which
        // unzipTrusted's catch then logs.
        if (dir.exists()) {
            return;
        }
        Log.v("ZIP E", "Creating dir " + dir.getName());
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * @return Whether the device runs Lollipop (API 21) or newer.
     */

    public static boolean hasLollipop() {
        // Compares the running SDK level with 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Method to check whether location provider is enabled in device
     *
     * @param context
     * @return
     */
    public static boolean isLocationEnabled(Context context) {
        // On API 19 and newer, LOCATION_MODE is read, and a missing setting leaves 0, which equals
        // LOCATION_MODE_OFF and gives false. Older versions treat any non-empty allowed-provider
        // list as enabled.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    /**
     * Method to do reverse geo-coding. Passing current latitude and longitude to get the user's address
     *
     * @param location
     * @param activity : Activity Instance
     * @return
     */
    public static Address getLocationFromAddress(Location location, Activity activity) {
        // Asks the Geocoder synchronously for up to 5 addresses and returns only the first. It
        // returns null when none are found or when the lookup throws, for example with no network
        // geocoder.
        Geocoder geocoder = new Geocoder(activity);

        try {
            List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
            if (listAddresses != null && listAddresses.size() > 0) {
                return listAddresses.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes Base64 text into a BKS keystore opened with a fixed password. A null data argument,
     * bad Base64 or a failed load returns null silently from the inner catch. The outer catch,
     * which logs, only sees failures to obtain the BKS type.
     */
    @SuppressWarnings("OverlyBroadCatchBlock")
    public static KeyStore readKeyStore(Context context, String data) {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");

            try {

                if (data != null) {
                    byte[] decode = Base64.decode(data, Base64.DEFAULT);
                    ByteArrayInputStream is = new ByteArrayInputStream(decode);
                    keyStore.load(is, "android".toCharArray());
                    is.close();
                    return keyStore;
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Uses the window token of the given view, so the view must be attached to a window for the
     * keyboard to close. HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * When no view has focus, a new View of the activity is created and its window token is passed
     * to the hide request.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*=============================================================================================================
     * Check given notification channel status (active or inactive)
     * @param context : App context
     * @param channelId : Notification channel id
     * @return : True (if channel is enable) : False (if channel is disable)
     ================================================================================================================*/

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean isNotificationChannelStatus(Context context, @Nullable String channelId) {
        // A null or empty id returns false. Otherwise a channel counts as enabled unless its
        // importance is IMPORTANCE_NONE, which is what the user gets by turning the channel off.
        if (!TextUtils.isEmpty(channelId)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }

    /**
     * Returns whole days elapsed since startDate, truncated toward zero. For example, 2 days and
     * 23 hours gives 2, and a future date gives zero or a negative number.
     */
    public static long checkDayDistanceBetween2Date(Date startDate) {

        long diff = Calendar.getInstance().getTime().getTime() - startDate.getTime();
        return TimeUnit.MILLISECONDS.toDays(diff);

    }

    /**
     * Appends the message, with the battery level added, to a cache file named after
     * MyApplication.deviceUUID. The file is emptied when the "log_created" date is missing or more
     * than two whole days old. Each entry is wrapped in a coloured span, prefixed with a timestamp
     * and followed by a line break. Every exception is swallowed so logging never disturbs the
     * caller.
     */
    public static void appendLog(Context context, String tag, String message, String message_color) {
        Log.e(tag, "appendLog: " + message);


        try {

            message = message + " (BP:" + Utils.getBatteryPercentage(context) + ")";


            File path = context.getCacheDir();
            File filename = new File(path.getPath() + "/" + MyApplication.deviceUUID);
            // Stored as "yyyy-MM-dd 00:00:00". Parsing with the shorter "yyyy-MM-dd" pattern reads
            // only the date part and ignores the rest of the text.
            String created_date = SessionManagement.getStringValue(context, "log_created", "");
            if (!created_date.equalsIgnoreCase("")) {
                try {

                    Date return_date = new SimpleDateFormat("yyyy-MM-dd").parse(created_date);
                    // Greater than 2 means at least three whole days. A log started on day D is
                    // therefore cleared on the first write on or after day D+3, and the start date
                    // is reset to today.
                    if (Utils.checkDayDistanceBetween2Date(return_date) > 2) {
                        try {
                            // Opening a PrintWriter on the file truncates it, and writing an empty
                            // string leaves it empty.
                            PrintWriter writer = new PrintWriter(filename);
                            writer.print("");
                            writer.close();
                            Date c_date = Calendar.getInstance().getTime();
                            SessionManagement.setStringValue(context, "log_created", new SimpleDateFormat("yyyy-MM-dd").format(c_date) + " 00:00:00");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Date c = Calendar.getInstance().getTime();
                SessionManagement.setStringValue(context, "log_created", new SimpleDateFormat("yyyy-MM-dd").format(c) + " 00:00:00");
                try {
                    PrintWriter writer = new PrintWriter(filename);
                    writer.print("");
                    writer.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The entry is HTML so the log can be rendered with colours. message_color is inserted
            // unchanged into the style attribute.
            message = "<span style='color:" + message_color + "'>" + message + "</span>";


            Date currentTime = Calendar.getInstance().getTime();
            // The prefix uses a 12-hour clock with an AM/PM marker in the default locale, and the
            // entry ends with a <br/> tag in addition to the newline written below.
            message = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a").format(currentTime) + "  " + message + "<br/>";


            // Covers the file being deleted after the date was stored: the file is recreated and
            // the start date reset to today.
            if (!filename.exists()) {
                try {
                    SessionManagement.setStringValue(context, "log_created", new SimpleDateFormat("yyyy-MM-dd").format(currentTime) + " 00:00:00");

                    filename.createNewFile();
                } catch (IOException ioe) {
                    Log.e(TAG, "appendLog ioexception-1: " + ioe.toString());
                }
            }
            try {
                // Opening FileWriter with true appends, so earlier entries are kept until the next
                // clearing.
                BufferedWriter writer = new BufferedWriter(new FileWriter(filename, true));
                writer.append(message);
                writer.newLine();
                writer.close();

            } catch (IOException ioe) {
                Log.e(TAG, "appendLog ioexception-2: " + ioe.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Copies src to dst, replacing dst's contents, with one channel transfer. The nested finally
     * blocks close the output and then the input even when the transfer throws.
     */
    public static void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        try {
            FileOutputStream outStream = new FileOutputStream(dst);
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Scans the deprecated list of all networks in array order and returns "WiFi" or "Mobile Data"
     * for the first connected match. It returns "None" when none is connected.
     */
    public static String getConnectionType(Context context) {
        String type = "None";
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("deprecation") NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
                type = "WiFi";
                break;
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
                type = "Mobile Data";
                break;
            }
        }

        return type;
    }

    /**
     * Returns an empty string when Wi‑Fi is off, when there is no connection info, or when the
     * SSID is unknown. Otherwise the name is returned with any surrounding double quotes removed.
     */
    public static String getConnectionSSID(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            return "";
        }
        WifiInfo wifiInfo = null;
        wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0). A value such as "\"Home\"" becomes Home.
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        if (ssid != null && ssid.equalsIgnoreCase(WifiManager.UNKNOWN_SSID))
            return "";

        return ssid;
    }

    /**
     * Lowercases and splits on colons. Any group starting with 0 keeps only its last character,
     * and groups are joined with underscores and wrapped by them. For example, "0A:1B:C0:05:FF:3E"
     * gives "_a_1b_c0_5_ff_3e_", and "00" becomes "0".
     */
    public static String changeMacAddressToEspDeviceId(String esp_mac) {
        String esp_device_id = "_";

        String[] arr_set = esp_mac.toLowerCase().trim().split(":");
        for (int count_set = 0; count_set < arr_set.length; count_set++) {
            if (arr_set[count_set].startsWith("0")) {
                esp_device_id = esp_device_id + arr_set[count_set].charAt(arr_set[count_set].length() - 1) + "_";
            } else {
                esp_device_id = esp_device_id + arr_set[count_set] + "_";
            }
        }
        return esp_device_id;
    }

    /**
     * Reads the last two characters as hex, subtracts 2 and writes the result back in lowercase
     * hex without zero padding. For example, "...:ee:10" (16) gives 14, so "...:ee:e", and
     * "...:01" gives "-1".
     */
    public static String reformatMacInBluFi(String macInput) {
        macInput = macInput.toLowerCase();
        String s = macInput.substring(Math.max(macInput.length() - 2, 0));
        int number2 = Integer.parseInt(s, 16);
        String hexNumber = Integer.toString(number2 - 2, 16);
        String result = macInput.substring(0, macInput.length() - 2) + hexNumber;
        return result;
    }

    /**
     * MD5 of the string's bytes in the platform default charset. BigInteger drops leading zero
     * digits, so the loop pads the hex back to 32 characters. The result matches md5() for the
     * same input.
     */
    public static String MD5_Hash(String s) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        m.update(s.getBytes());

        String hash = new BigInteger(1, m.digest()).toString(16);

        while (hash.length() < 32) {
            hash = "0" + hash;
        }

        return hash;
    }

    /**
     * Checks only the GPS provider. A device with only network location enabled returns false here
     * even though isLocationEnabled returns true.
     */
    public static boolean isGPSEnabled(Context mContext) {
        LocationManager lm = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Appends "#" and the current epoch milliseconds to the payload, publishes at QoS 0 and logs
     * before sending. A failure to publish is logged through appendLog and not rethrown.
     */
    public static void publish(Context context, MqttAndroidClient mqttAndroidClient, String topicName, String message) {

        message = message + "#" + System.currentTimeMillis();
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setQos(0);

        Utils.appendLog(context, TAG, "Publishing to topic=" + topicName + ", payload=" + message, AppConstant.COLOR_BLUE);
        try {
            mqttAndroidClient.publish(topicName, mqttMessage);
        } catch (Exception e) {
            Utils.appendLog(context, TAG, "Publishing to topic=" + topicName + ", payload=" + message + "failed." + e.toString(), AppConstant.COLOR_BLUE);

        }

    }

    /**
     * Same payload suffix and logging, but publishes through the client held by
     * SingletonMQTTObject, at QoS 0 with retained set to false.
     */
    public static void publish(Context context, String topicName, String message) {

        message = message + "#" + System.currentTimeMillis();


        Utils.appendLog(context, TAG, "Publishing to topic=" + topicName + ", payload=" + message, AppConstant.COLOR_BLUE);
        try {
            SingletonMQTTObject mqttObject = SingletonMQTTObject.getInstance(context);

            mqttObject.client.publish(topicName, message.getBytes(), 0, false);
        } catch (Exception e) {
            Utils.appendLog(context, TAG, "Publishing to topic=" + topicName + ", payload=" + message + "failed." + e.toString(), AppConstant.COLOR_BLUE);

        }

    }


    /**
     * Reads the global airplane-mode key through Settings.System.getInt with a default of 0, so
     * any non-zero stored value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Cancels the previous toast before showing the new one, so rapid calls replace each other
     * instead of queueing.
     */
    public static void showToast(Context context, String message, int time) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, message, time);
        toast.show();

    }

    /*
          Method to verify the counter stack whether it is authorized for auto open and close the door.
          @param stackArray : Array stack we need to find
         @return : True (if at least 10 values reach 500 and at least 5 values reach 900) : False otherwise
     */
    public static boolean isAutoOpenAuthorized(ArrayList<Integer> stackArray) {
        // For example, twelve values of 950 authorise after the tenth element, when both counts
        // reach 10 and 5. Fifteen values of 600 never reach five values of at least 900 and give
        // false.
        int greaterThan500 = 0;
        int greaterThan900 = 0;


        // -------------------------------------------------------------------------------------------------------------------
        // Count the values at or above 500 and at or above 900, and stop once both thresholds are reached.
        // -------------------------------------------------------------------------------------------------------------------
        for (int i = 0; i < stackArray.size(); i++) {
            if (stackArray.get(i) >= 500) {
                greaterThan500 = greaterThan500 + 1;
            }
            if (stackArray.get(i) >= 900) {
                greaterThan900 += 1;
            }

            if (greaterThan500 >= 10 && greaterThan900 >= 5) {
                break;
            }
        }

        return greaterThan500 >= 10 && greaterThan900 >= 5;
    }

    /**
     * Method to calculate 500 and 900 value count in array
     *
     * @param stackArray
     * @return
     */
    public static ArrayList<Integer> get500And600CounterStatus(ArrayList<Integer> stackArray) {
        // Returns [count of values ≥ 500, count of values ≥ 900] using the same early exit as
        // isAutoOpenAuthorized. Once both thresholds are reached the loop stops, so the counts are
        // then lower bounds of at least 10 and 5, not full totals.
        int greaterThan500 = 0;
        int greaterThan900 = 0;
        for (int i = 0; i < stackArray.size(); i++) {
            if (stackArray.get(i) >= 500) {
                greaterThan500 += 1;
            }
            if (stackArray.get(i) >= 900) {
                greaterThan900 += 1;
            }
            if (greaterThan500 >= 10 && greaterThan900 >= 5) {
                break;
            }
        }
        ArrayList<Integer> counterArray = new ArrayList<>();
        counterArray.add(greaterThan500);
        counterArray.add(greaterThan900);
        return counterArray;

    }

    /**
     * Method returns a boolean array with one flag per bit of the status value (index 0 to 2)
     *
     * @param i                : Status value from 0 to 7
     * @param firmware_version : Firmware version as Integer
     */

    public static boolean[] getDoorStatusFrom0To7(int i, int firmware_version) {
        // Bit 0 of i sets index 0, bit 1 sets index 1 and bit 2 sets index 2. For example, 5
        // (binary 101) gives {true, false, true}. Values outside 1–7, including 0, leave all three
        // false.
        boolean[] doorStatusArray = new boolean[]{false, false, false};
        switch (i) {
            case 1:
                doorStatusArray = new boolean[]{true, false, false};
                break;
            case 2:
                doorStatusArray = new boolean[]{false, true, false};
                break;
            case 3:
                doorStatusArray = new boolean[]{true, true, false};
                break;
            case 4:

                doorStatusArray = new boolean[]{false, false, true};
                break;
            case 5:
                doorStatusArray = new boolean[]{true, false, true};
                break;
            case 6:
                doorStatusArray = new boolean[]{false, true, true};
                break;
            case 7:
                doorStatusArray = new boolean[]{true, true, true};
                break;
        }

        // -------------------------------------------------------------------------------------------------------------------
        // Firmware version 1 clears the flags at index 1 and 2,
        // firmware version 2 clears the flag at index 2
        // -------------------------------------------------------------------------------------------------------------------
        if (firmware_version == 1) {
            doorStatusArray[1] = false;
            doorStatusArray[2] = false;
        }
        if (firmware_version == 2) {
            doorStatusArray[2] = false;
        }
        return doorStatusArray;
    }

    /*
     Method to check whether bluetooth and location are enabled before set up the device
    */
    public static String checkBlutoothAndLocationIsEnable(Context context) {
        // Returns "bluetooth", "location", "bluetooth and location " with a trailing space, or an
        // empty string when both are on. A device without a Bluetooth adapter counts as Bluetooth
        // on.
        String permission = "";

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            if (!adapter.isEnabled()) {

                permission = "bluetooth";
            }
        if (!isLocationEnabled(context)) {
            if (permission.equalsIgnoreCase(""))
                permission = permission + "location";
            else permission = permission + " and location ";

        }
        return permission;

    }

    /**
     * Copies a fixed list of 45 readings that rises to 3000 at index 15 and then falls back to 30
     * at the end.
     */
    public static List<Integer> initLocationData() {
        List<Integer> data = new ArrayList<>();
        int[] array = new int[]{20, 40, 60, 70, 120, 150, 190, 200, 250, 350, 500, 700, 1300, 1800, 2500, 3000, 2800, 2700, 1900, 800, 850, 700, 750, 600, 590, 550, 500, 450, 400, 380, 350, 300, 320, 350, 370, 380, 350, 340, 320, 250, 230, 200, 150, 70, 30};

        for (int counter = 0; counter < array.length; counter++) {
            data.add(array[counter]);
        }
        return data;
    }


    /**
     * The current time is formatted in UTC at second precision and parsed back, which drops
     * milliseconds. The server string is parsed as UTC "yyyy-MM-dd HH:mm:ss". A difference under
     * 60 seconds is valid, so 59 s gives true and 60 s gives false. Any parse failure returns
     * false.
     */
    public static boolean checkIsDeviceUTCTimeIsValid(Context context, String utc_time) {
        long differenceInSeconds;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            long device_time_millis = sdf.parse(sdf.format(new Date())).getTime();

            long server_time_millis = sdf.parse(utc_time).getTime();

            // -------------------------------------------------------------------------------------------------------------------
            // Utc time calculated
            // -------------------------------------------------------------------------------------------------------------------
            differenceInSeconds = Math.abs(device_time_millis - server_time_millis) / 1000;

            Utils.appendLog(context, "checkIsDeviceUTCTimeIsValid", sdf.format(new Date()) + " Device=>" +
                            device_time_millis + "," + utc_time +
                            " Server=>" + server_time_millis + "," +
                            "final Output:=" + Math.abs(device_time_millis - server_time_millis)

                            + "=" + differenceInSeconds, AppConstant.COLOR_RED)
            ;

            // Shows the difference in seconds as a short toast, so this method must run on a
            // thread that can show toasts.
            Toast.makeText(context, differenceInSeconds + " sec", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Utils.appendLog(context, "checkIsDeviceUTCTimeIsValid Catch=>", e.toString(), AppConstant.COLOR_RED);

            return false;
        }

        return differenceInSeconds < 60;

    }


    /**
     * Method to check the setting value of auto time
     *
     * @param context : Context we need to check the setting
     * @return : True (if time is automatic) : False (if time is no automatic)
     */
    public static boolean isTimeAutomatic(Context context) {
        // True only when the global auto-time setting equals 1. A missing setting defaults to 0.
        return android.provider.Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }


    /**
     * Fields are in the stored device's time zone: time "HH:mm:ss", day_name from pattern E in the
     * English locale, and zero-padded year, month, day, date "yyyy-MM-dd", hour, minute and
     * second. Returns null when no device has device_id.
     */
    public static HashMap<String, String> getCurrentUTCDateTime(Realm realm, String device_id) {
        // Returns null when no Device matches. An unrecognised time-zone id makes
        // TimeZone.getTimeZone fall back to GMT.
        Device access_device = realm.where(Device.class).equalTo("id", device_id).findFirst();

        if (access_device != null) {
            HashMap<String, String> currentDateInformation = new HashMap<>();
            Date date = new Date();

            // The English locale makes day_name a short English weekday such as Mon, which the
            // WEEKLY check below matches against stored schedule text.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone(access_device.getDevice_time_zone()));
            String currentUTCDate = dateFormat.format(date);
            currentDateInformation.put("time", currentUTCDate.split(" ")[1]);
            currentDateInformation.put("day_name", currentUTCDate.split(" ")[2]);

            String[] arrDate = currentUTCDate.split(" ")[0].split("-");
            currentDateInformation.put("year", arrDate[0]);
            currentDateInformation.put("month", arrDate[1]);
            currentDateInformation.put("day", arrDate[2]);

            currentDateInformation.put("date", currentUTCDate.split(" ")[0]);

            String[] arrTime = currentUTCDate.split(" ")[1].split(":");
            currentDateInformation.put("hour", arrTime[0]);
            currentDateInformation.put("minute", arrTime[1]);
            currentDateInformation.put("second", arrTime[2]);

            return currentDateInformation;
        } else
            return null;

    }

    /**
     * Method to check particular guest user is authorized to access particular device or not
     *
     * @param realm     : Realm instance
     * @param device_id : Device id for which we need to check authorization
     * @return : True : If he is authorized to access the door : False : If he not authorized to access the door
     */
    public static boolean checkAccessibilityOfGuestUser(Context context, Realm realm, String device_id) {

        // -------------------------------------------------------------------------------------------------------------------
        // Get current date and time in the device time zone
        // -------------------------------------------------------------------------------------------------------------------
        HashMap<String, String> utc_date_info = getCurrentUTCDateTime(realm, device_id);

        // -------------------------------------------------------------------------------------------------------------------
        // Check if device is not null
        // -------------------------------------------------------------------------------------------------------------------
        if (utc_date_info != null) {

            // -------------------------------------------------------------------------------------------------------------------
            // Getting device date
            // -------------------------------------------------------------------------------------------------------------------
            String cd = utc_date_info.get("date");

            // -------------------------------------------------------------------------------------------------------------------
            // Getting device UTC  time
            // -------------------------------------------------------------------------------------------------------------------
            long cds = Utils.getUTCMillsFromHHMM(realm, device_id, Integer.parseInt(utc_date_info.get("hour")), Integer.parseInt(utc_date_info.get("minute")));
            // cds is the device-zone hour and minute expressed as UTC seconds of the day by
            // getUTCMillsFromHHMM. Every window test below compares it with the stored start and
            // end values, so both sides are in UTC.
            Log.e(TAG, "@@@@@@ " + cds);

            // -------------------------------------------------------------------------------------------------------------------
            // Getting device day name
            // -------------------------------------------------------------------------------------------------------------------
            String day_name = utc_date_info.get("day_name");

            // -------------------------------------------------------------------------------------------------------------------
            // Getting device day
            // -------------------------------------------------------------------------------------------------------------------
            String day = utc_date_info.get("day");

            // -------------------------------------------------------------------------------------------------------------------
            // Get device object
            // -------------------------------------------------------------------------------------------------------------------
            Device access_device = realm.where(Device.class)
                    .equalTo("id", device_id).
                    findFirst();
            // -------------------------------------------------------------------------------------------------------------------
            // Check if device object is not null
            // -------------------------------------------------------------------------------------------------------------------
            if (access_device != null) {

                // -------------------------------------------------------------------------------------------------------------------
                // Get schedule access for particular guest user
                // -------------------------------------------------------------------------------------------------------------------
                RealmResults<ScheduleAccess> scheduleAccessRealmResults = realm.where(ScheduleAccess.class)
                        .equalTo("device_id", device_id, Case.INSENSITIVE)
                        .equalTo("status", 1)
                        .sort("start_time_millis", Sort.ASCENDING)
                        .findAll();


                // Only schedules with status 1 for this device, in any letter case, are
                // considered, sorted by start time. When there are none, access is granted. It is
                // denied only when schedules exist and none matches now.
                if (scheduleAccessRealmResults != null) {

                    if (scheduleAccessRealmResults.size() > 0) {

                        // -------------------------------------------------------------------------------------------------------------------
                        // setting access flag is false by default
                        // -------------------------------------------------------------------------------------------------------------------
                        boolean access_flag = false;

                        for (int i = 0; i < scheduleAccessRealmResults.size(); i++) {
                            ScheduleAccess access_defalt;

                            access_defalt = scheduleAccessRealmResults.get(i);

                            String message_data = "";


                            if (access_defalt != null) {


                                // Seconds between the device zone and UTC. Adding it to the stored
                                // start and end gives their device-local time of day, used only to
                                // detect windows that cross midnight.
                                int offset = Utility.getTimeZoneDifferenceSeconds(realm,device_id);


                                int st = access_defalt.getStart_time_millis();

                                st = st + offset;

                                // A value above one day or below zero wraps once, e.g. 90000
                                // becomes 3600.
                                if (st > 86400) {
                                    st = st - 86400;
                                }
                                if (st < 0) {
                                    st = st + 86400;
                                }

                                int et = access_defalt.getEnd_time_millis();
                                et = et + offset;

                                if (et > 86400) {
                                    et = et - 86400;
                                }
                                if (et < 0) {
                                    et = et + 86400;
                                }


                                // Converts local seconds into minutes of the day. For example, st
                                // = 30600 (08:30) gives 8·60 + 30 = 510.
                                int start_hour_min_to_min = st / 3600;
                                int start_min = st % 3600 / 60;

                                start_hour_min_to_min = start_hour_min_to_min * 60;


                                int end_hour_min_to_min = et / 3600;
                                int end_min = et % 3600 / 60;
                                end_hour_min_to_min = end_hour_min_to_min * 60;
                                start_hour_min_to_min = start_hour_min_to_min + start_min;
                                end_hour_min_to_min = end_hour_min_to_min + end_min;

                                // Date to compare for a schedule that ends after midnight
                                String schedule_cd = cd;
                                // An end earlier than the start means the local window crosses
                                // midnight, for example 22:00–02:00, which is 1320 to 120 minutes.
                                // For one-time schedules the following calendar day then also
                                // counts as a matching date.
                                if (end_hour_min_to_min < start_hour_min_to_min) {
                                    schedule_cd = getDateToStringWithIncreaseDay(access_defalt.getSchedule_date(), 1);
                                }
                                // One-time schedules match when the stored date equals today's
                                // device date, or for an overnight window when today is the day
                                // after the stored date. The time test then uses the raw stored
                                // UTC seconds.
                                if (access_defalt.getFreq().equalsIgnoreCase(AppConstant.ONE)) {
                                    message_data = schedule_cd + "->";
                                    message_data = message_data + AppConstant.ONE + "->";
                                    if (access_defalt.getSchedule_date().equalsIgnoreCase(cd)||(end_hour_min_to_min < start_hour_min_to_min && schedule_cd.equalsIgnoreCase(cd))) {

                                        message_data = message_data + "one->eq date->";

                                        String time_access = isScheduleAccessTimeValid(cds, access_defalt.getStart_time_millis(), access_defalt.getEnd_time_millis());
                                        if (!time_access.equalsIgnoreCase("none")) {
                                            access_flag = true;
                                            message_data = message_data + "one->eq date->eq time->"+time_access;
                                        } else
                                            message_data = message_data + "one->eq date->neq time(CS=" + cds + ",StartTime=" + access_defalt.getStart_time_millis() + ",EndTime=" + access_defalt.getEnd_time_millis() + ")";
                                    }
                                }

                                // Daily schedules skip the date test and only check the time
                                // window.
                                if (access_defalt.getFreq().equalsIgnoreCase(AppConstant.DAILY)) {
                                    message_data = message_data + AppConstant.DAILY + "->";
                                    String time_access = isScheduleAccessTimeValid(cds, access_defalt.getStart_time_millis(), access_defalt.getEnd_time_millis());
                                    if (!time_access.equalsIgnoreCase("none")) {
                                        message_data = message_data + "eq time->"+time_access;
                                        access_flag = true;
                                    } else
                                        message_data = message_data + "neq time(CS=" + cds + ",StartTime=" + access_defalt.getStart_time_millis() + ",EndTime=" + access_defalt.getEnd_time_millis() + ")";


                                }

                                if (access_defalt.getFreq().equalsIgnoreCase(AppConstant.WEEKLY)) {
                                    message_data = message_data + AppConstant.WEEKLY + "->";
                                    // A substring test on lowercased text, so a stored value that
                                    // contains mon matches every Monday whatever other days it
                                    // lists.
                                    if (access_defalt.getSchedule_date().toLowerCase().contains(day_name.toLowerCase())) {

                                        message_data = message_data + "eq week day->";
                                        String time_access = isScheduleAccessTimeValid(cds, access_defalt.getStart_time_millis(), access_defalt.getEnd_time_millis());
                                        if (!time_access.equalsIgnoreCase("none")) {
                                            access_flag = true;
                                            message_data = message_data + "eq time->"+time_access;
                                        } else
                                            message_data = message_data + "neq time(CS=" + cds + ",StartTime=" + access_defalt.getStart_time_millis() + ",EndTime=" + access_defalt.getEnd_time_millis() + ")";
                                    } else {
                                        message_data = message_data + "neq week day->" + access_defalt.getSchedule_date() + ",TD=" + day_name;
                                    }
                                }
                                if (access_defalt.getFreq().equalsIgnoreCase(AppConstant.MONTHLY)) {
                                    message_data = message_data + AppConstant.MONTHLY + "->";
                                    // Takes the third dash-separated part of the stored date and
                                    // compares it with today's two-digit day, so the stored date
                                    // must be in yyyy-MM-dd form.
                                    if (access_defalt.getSchedule_date().split("-")[2].equalsIgnoreCase(day)) {

                                        message_data = message_data + "eq day->";
                                        String time_access = isScheduleAccessTimeValid(cds, access_defalt.getStart_time_millis(), access_defalt.getEnd_time_millis());
                                        if (!time_access.equalsIgnoreCase("none")) {
                                            access_flag = true;
                                            message_data = message_data + "eq date->eq time->"+time_access;
                                        } else
                                            message_data = message_data + "eq date->neq time(CS=" + cds + ",StartTime=" + access_defalt.getStart_time_millis() + ",EndTime=" + access_defalt.getEnd_time_millis() + ")";
                                    }
                                }
                                if (access_defalt.getFreq().equalsIgnoreCase(AppConstant.YEARLY)) {
                                    message_data = message_data + AppConstant.YEARLY + "->";
                                    // Compares the full stored date, year included, with today's
                                    // device date.
                                    if (access_defalt.getSchedule_date().equalsIgnoreCase(cd)) {
                                        message_data = message_data + "eq day->";
                                        String time_access = isScheduleAccessTimeValid(cds, access_defalt.getStart_time_millis(), access_defalt.getEnd_time_millis());
                                        if (!time_access.equalsIgnoreCase("none")) {
                                            access_flag = true;
                                            message_data = message_data + "eq date->eq time->"+time_access;
                                        } else
                                            message_data = message_data + "eq date->neq time(CS=" + cds + ",StartTime=" + access_defalt.getStart_time_millis() + ",EndTime=" + access_defalt.getEnd_time_millis() + ")";
                                    }
                                }
                                Log.e(TAG, "@@@@@@ " + message_data);

                                // The first schedule that matches logs its id and returns true, so
                                // later schedules are not evaluated.
                                if (access_flag) {
                                    Utils.appendLog(context, TAG, "@@@@@@ " + access_defalt.getId() + " is Authorized........", AppConstant.COLOR_RED);
                                    Log.e(TAG, "@@@@@@ " + access_defalt.getId() + " is Authorized........");
                                    return true;
                                }
                            }


                        }
                        // Reached only when no schedule matched, so this returns false.
                        return access_flag;

                    } else return true;

                } else return true;

            } else
                return false;
        } else
            return false;

    }

    public static long getUTCMillsFromHHMM(Realm realm, String device_id, int HH, int mm) {
        // Returns 0 when the device is missing.
        Device access_device = realm.where(Device.class).equalTo("id", device_id).findFirst();
        if (access_device != null) {

            // Utility.getUTCTime returns milliseconds. A value before midnight is shifted forward
            // one day, for example −3 600 000 becomes 82 800 000, and the result is divided into
            // seconds, giving 82 800. Exactly 86 400 000 is left unchanged and yields 86 400.
            long utc_time = Utility.getUTCTime(HH, mm, access_device.getDevice_time_zone());

            if (utc_time < 0) {
                utc_time = utc_time + 86400000;
            }

            if (utc_time > 86400000) {
                utc_time = utc_time - 86400000;
            }

            return utc_time / 1000;
        } else return 0;


    }


    /**
     * The argument is read as seconds of the day. A value above 86 400 is reduced once by one day,
     * and the rest is shown as zero-padded HH:mm. For example, "45000" gives 12:30 and "90000"
     * gives 01:00.
     */
    public static String gethrMinFromSec(String milliseconds) {


        if (Integer.parseInt(milliseconds) > 86400) {
            milliseconds = String.valueOf(Integer.parseInt(milliseconds) - 86400);
        }

        int hrs = Integer.parseInt(milliseconds) / 3600;
        int min = Integer.parseInt(milliseconds) % 3600 / 60;
        String minutes;

        if (hrs <= 9) minutes = "0" + hrs;
        else minutes = String.valueOf(hrs);

        minutes = minutes + ":";

        if (min <= 9) minutes = minutes + "0" + min;
        else minutes = minutes + min;

        return minutes;

    }

    /**
     * Pads month and day to two digits and leaves the year as given. For example, month 3 and day
     * 7 give the year followed by -03-07.
     */
    public static String getFormattedFromYYYYMMDD(int year, int month, int day) {
        String date = String.valueOf(year);
        date = date + "-" + (month <= 9 ? "0" + month : "" + month);
        date = date + "-" + (day <= 9 ? "0" + day : "" + day);
        return date;
    }

    /**
     * Parses yyyy-MM-dd, adds the days only when increaseDay is positive and formats the result
     * back. Month and year rollovers are handled by Calendar, and a parse failure returns an empty
     * string.
     */
    private static String getDateToStringWithIncreaseDay(String dateString, int increaseDay) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = formatter.parse(dateString);
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);
            if (increaseDay > 0) {
                calender.add(Calendar.DAY_OF_MONTH, increaseDay);
            }
            int day = calender.get(Calendar.DAY_OF_MONTH);
            int month = calender.get(Calendar.MONTH) + 1;
            int year = calender.get(Calendar.YEAR);
            return getFormattedFromYYYYMMDD(year, month, day);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a 24-hour "H:mm" time and writes "hh:mm a". For example, "13:05" gives "01:05 PM",
     * with the AM/PM text taken from the default locale. Unparseable input is returned unchanged.
     */
    public static String convert24To12Format(String time) {
        String output = time;
        try {
            final SimpleDateFormat inputFormat = new SimpleDateFormat("H:mm");
            final Date inputTime = inputFormat.parse(time);
            final SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");
            output = outputFormat.format(inputTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static <K, V extends Comparable<? super V>> List<Map.Entry<Integer, Integer>> entriesSortedByValues(Map<Integer, Integer> map) {

        // Copies the entries into a new list so the map itself is not reordered.
        List<Map.Entry<Integer, Integer>> sortedEntries = new ArrayList<>(map.entrySet());

        // Sorts ascending by value. Collections.sort is stable, so entries with equal values keep
        // their entrySet order.
        Collections.sort(sortedEntries,
                (e1, e2) -> e1.getValue().compareTo(e2.getValue())
        );

        return sortedEntries;
    }

    public static void generateKey() {
        try {

            // The spec's alias is the MD5 hex of MyApplication.deviceUUID and describes a GCM key
            // with no padding for encryption and decryption. Any exception is swallowed.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only obtains the generator and builds the spec; no key is generated here
                KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
                );

                new KeyGenParameterSpec.Builder(
                        Utils.MD5_Hash(MyApplication.deviceUUID),
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();

            }
        } catch (Exception e) {

        }


    }

    /**
     * Handles only topics containing "m2m" with a JSON body. A deleted-device key removes that
     * device and its BeaconConfig rows in one transaction. A revoke key does the same only for
     * shared devices and only when the message's guest id equals guest_user_id. Returns true if
     * either branch deleted something.
     */
    public static boolean m2mCommandHandle(Context context, Realm realm, String topic, String message, int guest_user_id) {
        boolean handled = false;
        if (topic.contains("m2m")) {
            try {

                JSONObject jsonObject = new JSONObject(message);
                if (jsonObject.has(AppConstant.M2M_DELETED_DEVICE)) {
                    String device_name = jsonObject.getString(AppConstant.M2M_DELETED_DEVICE);
                    // An empty id is skipped, and a missing device leaves handled false with
                    // nothing deleted.
                    if (!device_name.equalsIgnoreCase("")) {
                        Device device = realm.where(Device.class).equalTo("id", device_name).findFirst();

                        RealmResults<BeaconConfig> beaconConfigs= realm.where(BeaconConfig.class).equalTo("device_id", device_name).findAll();
                        if (device != null) {

                            realm.beginTransaction();


                            device.deleteFromRealm();
                            beaconConfigs.deleteAllFromRealm();


                            realm.commitTransaction();


                            handled = true;

                        }
                    }

                }
                if (jsonObject.has(AppConstant.M2M_REVOKE_DEVICE)) {
                    // getString throws when the guest-id key is missing. The catch below then logs
                    // it, and any deletion done by the first branch still counts as handled.
                    String group_id = jsonObject.getString(AppConstant.M2M_GUEST_USER_ID);
                    if (group_id.equalsIgnoreCase(String.valueOf(guest_user_id))) {
                        String device_name = jsonObject.getString(AppConstant.M2M_REVOKE_DEVICE);
                        if (!device_name.equalsIgnoreCase("")) {
                            Device device = realm.where(Device.class).equalTo("id", device_name).equalTo("is_shared_device", true).findFirst();
                            RealmResults<BeaconConfig> beaconConfigs= realm.where(BeaconConfig.class).equalTo("device_id", device_name).findAll();

                            if (device != null) {

                                realm.beginTransaction();

                                device.deleteFromRealm();
                                beaconConfigs.deleteAllFromRealm();


                                realm.commitTransaction();


                                handled = true;

                            }
                        }
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "onMessageArrived: catch" + e.toString());
            }
        }
        return handled;

    }

    /**
     * Reads the "is_user_logged" session flag, defaulting to false when it has never been written.
     */
    public static boolean isUserLoggedIn(Context context) {
        return SessionManagement.getBoolean(context, "is_user_logged", false);
    }

    /**
     * An empty value means not connected. Any stored value containing *** also counts as not
     * connected, so writing a value with that marker clears the state without erasing the text.
     */
    public static boolean isVehicleBluetoothConnected(Context context) {
        String bluetooth_connected = SessionManagement.getStringValue(context, "bluetooth_connected", "");
        if (bluetooth_connected.equalsIgnoreCase(""))
            return false;
        else return !bluetooth_connected.contains("***");
    }

    public static String get_BLUETTOTH_CONNECTED(Context context) {
        return SessionManagement.getStringValue(context, "bluetooth_connected", "");

    }

    public static void set_BLUETTOTH_CONNECTED(Context context, String mac) {
        SessionManagement.setStringValue(context, "bluetooth_connected", mac);
    }

    /**
     * The list is stored as one comma-joined string under the MAC address as key. Entries
     * containing a comma would be split into several on the next read.
     */
    public static ArrayList<String> STACK_GET(Context context, String mac_address) {
        String array_string = SessionManagement.getStringValue(context.getApplicationContext(), mac_address, "");
        List<String> fixedLengthList;
        ArrayList<String> listOfString = new ArrayList<>();

        if (!array_string.equalsIgnoreCase("")) {
            String array[] = array_string.split(",");
            fixedLengthList = Arrays.asList(array);
            listOfString.addAll(fixedLengthList);
            return listOfString;
        } else
            return new ArrayList<>();

    }

    /**
     * Adds location_name only if it is absent, so the list has no duplicates, and writes back only
     * when something changed. It returns the updated list either way.
     */
    public static ArrayList<String> STACK_ADD(Context context, String mac_address, String location_name) {
        ArrayList<String> listOfString = STACK_GET(context, mac_address);
        if (!listOfString.contains(location_name)) {
            listOfString.add(location_name);
            SessionManagement.setStringValue(context.getApplicationContext(), mac_address, TextUtils.join(",", listOfString));

        }
        return listOfString;
    }

    /**
     * Removes the first matching entry. When the list becomes empty it stores an empty string,
     * which STACK_GET reads back as an empty list.
     */
    public static ArrayList<String> STACK_REMOVE(Context context, String mac_address, String location_name) {
        ArrayList<String> listOfString = STACK_GET(context, mac_address);
        if (listOfString.contains(location_name)) {
            listOfString.remove(location_name);
            if (listOfString.size() > 0)
                SessionManagement.setStringValue(context.getApplicationContext(), mac_address, TextUtils.join(",", listOfString));
            else
                SessionManagement.setStringValue(context.getApplicationContext(), mac_address, "");

        }
        return listOfString;
    }

    /**
     * Asks for the single most recent task but reads its top activity only on API 29 and newer. On
     * older versions it returns an empty string.
     */
    public static String getCurrentForegroundActivity(Context context) {

        String current_foreground_activity = "";
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityManager.RunningTaskInfo ar = RunningTask.get(0);
            current_foreground_activity = ar.topActivity.getClassName();
        } else
            current_foreground_activity = "";


        return current_foreground_activity;


    }

    /**
     * MD5 hex built per byte with two-digit padding, giving the same 32 characters as MD5_Hash. It
     * returns an empty string if MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                String s = Integer.toHexString(aByte & 0xFF);
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Chooses the device saved under "widget_device_id", else the first non-shared device, else
     * any device. A detached copy is returned so it stays usable after the Realm is closed, and
     * null is returned when there are no devices.
     */
    public static Device getWidgetDevice(Context context) {

            Realm realm = Realm.getDefaultInstance();
            String first_device_id = SessionManagement.getStringValue(context, "widget_device_id", null);
            Device device = realm.where(Device.class).equalTo("id", first_device_id).findFirst();
            if (device != null) {
                Device smart_device = realm
                        .copyFromRealm(device);
                realm.close();
                return smart_device;
            } else {

                Device smart_modem = realm
                        .where(Device.class)
                        .equalTo("is_shared_device", false)
                        .findFirst();
                if (smart_modem != null) {
                    Device device1 = realm
                            .copyFromRealm(smart_modem);
                    realm.close();
                    return device1;

                } else smart_modem = realm
                        .where(Device.class)
                        .findFirst();
                if (smart_modem != null) {
                    Device device2 = realm
                            .copyFromRealm(smart_modem);
                    realm.close();
                    return device2;
                }
            }
            realm.close();
            return null;
        }

    /**
     * Returns a detached copy of the first stored User, or null when none exists. The Realm is
     * closed before returning.
     */
    public static User getLoginUser() {
        Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class).findFirst();
        if (user != null) {
            user = realm.copyFromRealm(user);
        }
        realm.close();
        return user;
    }

    /**
     * Same behaviour as getLoginUser, keeping the managed object and the detached copy in separate
     * variables.
     */
    public static User getLoginUserV2() {
        User user = null;
        Realm realm = Realm.getDefaultInstance();
        User realmUser =  realm.where(User.class).findFirst();
        if (realmUser != null) {
             user = realm
                    .copyFromRealm(realmUser);

        }
        realm.close();
        return user;
    }

    /**
     * No stored token returns false. Otherwise the JWT is decoded locally, without verification,
     * and it counts as expired once the device clock passes its exp time.
     */
    public static boolean isTokenExpired(Context appContext) {
        String token = Utils.getToken(appContext);
        boolean isTokenExpired = false;
        if (token == null) {
            return isTokenExpired;
        }

        JWT parsedJWT = new JWT(token);
        Date tokenExpiresAt = parsedJWT.getExpiresAt();
        long deviceCurrentUTCTime = System.currentTimeMillis();
        long expiredTime = deviceCurrentUTCTime - tokenExpiresAt.getTime();
        Log.e(TAG, "isTokenExpired: " + deviceCurrentUTCTime + "-" + tokenExpiresAt.getTime() + "=" + expiredTime);
        if (deviceCurrentUTCTime > tokenExpiresAt.getTime()) {
            isTokenExpired = (expiredTime > 0);
        }
        Log.e(TAG, "isTokenExpired: " + isTokenExpired);

        return isTokenExpired;
    }

    /**
     * The access token is read from the "tkn" session key and the refresh token from "rtkn", both
     * defaulting to null.
     */
    public static String getToken(Context appContext) {
        return SessionManagement.getStringValue(appContext.getApplicationContext(), "tkn", null);
    }
    public static String getRefreshToken(Context appContext) {
        return SessionManagement.getStringValue(appContext.getApplicationContext(), "rtkn", null);
    }
    /**
     * Checks the permission for this app's own package through PackageManager.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean isWiFiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();

    }

    /**
     * A device with no Bluetooth adapter reports true so adapter checks pass, and any exception
     * reports false.
     */
    public static boolean isBluetoothEnabled() {
        try {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            // Checks if the device supports Bluetooth
            if (bluetoothAdapter == null) {
                return true;
            } else {
                // Checks if the Bluetooth is activated
                return bluetoothAdapter.isEnabled();
            }
        }catch (Exception e){
            Log.e(TAG, "isBluetoothEnabled: catch=>"+e.toString() );
            return false;
        }
    }

    /**
     * True when the id has 17 characters and six colon-separated parts, as in "aa:bb:cc:dd:ee:ff".
     * The characters themselves are not checked to be hex.
     */
    public static boolean isDeviceIdFormatValid(String deviceId) {
        boolean valid = false;
        if (deviceId.length() == 17 && ((deviceId.split(Pattern.quote(":"))).length - 1) == 5) {
            valid = true;
        }
        return valid;
    }

    /**
     * With location off, a popup's button opens the system location settings. With location on,
     * fine and coarse location are requested, and a denial calls this method again, so the prompt
     * repeats until the user grants it.
     */
    public static void checkLocationPermissionV2(final Context context) {

        if (!Utils.isLocationEnabled(context)) {
            Utils.showSingleButtonPopupWindowWithClick(context, context.getString(R.string.enable_location), context.getString(R.string.open_setting),new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                }

                @Override
                public void onCancelClick(Dialog dialog) {

                }
            });
            return;
        }else
        {
            Utils.checkDeviceRequestedPermission(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, context.getString(R.string.permisison_needed_location), new OnDoubleButtonDialogClickListener() {        @Override
                public void onCancelClick(Dialog dialog) {

                checkLocationPermissionV2(context);
                }

                public void onOkClick(Dialog dialog) {


                }
            });
        }
    }

    /**
     * Joins the first address's line, locality, admin area, country and postal code with commas,
     * and null fields appear as the text "null". Any failure, including an empty result list,
     * returns an empty string.
     */
    public static String getAddressFromLatLong(Context context, double latitude, double longitude) {
        String address = "";
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            address = addresses.get(0).getAddressLine(0) + ","+addresses.get(0).getLocality() + ","+addresses.get(0).getAdminArea() + ","+addresses.get(0).getCountryName() + ","+addresses.get(0).getPostalCode();

        } catch (Exception e) {
        }
        return address;
    }

    /**
     * RSSI is mapped to levels 0–4. Levels 4, 3, 2 and 1 give EXCELLENT, GOOD, FAIR and LOW, and
     * level 0 or an unknown SSID gives NOT DETECTED.
     */
    public static String getWiFiStrengthStatus(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);

        String strength;
         if (wifiInfo.getSSID()!=null&&  wifiInfo.getSSID().equalsIgnoreCase(WifiManager.UNKNOWN_SSID)) {
            strength = "NOT DETECTED";
        } else if (level >= 4) {
            strength = "EXCELLENT";
        } else if (level == 3) {
            strength = "GOOD";
        } else if (level == 2) {
            strength = "FAIR";
        } else if (level == 1) {
            strength = "LOW";
        } else {
            strength = "NOT DETECTED";
        }
        return strength;
    }
    /**
     * Returns the current connection info, or null when the manager gives none.
     */
    public static WifiInfo getWiFiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo!=null){
            return wifiInfo;
        }else
            return null;
    }

    /**
     * Checks in order: Wi‑Fi on with a known SSID, then Bluetooth, then location, each only if its
     * flag is set. The first failed check shows its popup and returns false, so at most one popup
     * appears.
     */
    public static boolean isLocationBLWiFiEnabled(Activity activity, boolean checkLocation, boolean checkBluetooth, boolean checkWifi) {

        if (checkWifi&&(!Utils.isWiFiEnabled(activity) || Utils.getConnectionSSID(activity).equalsIgnoreCase(""))) {
            Utils.showSingleButtonPopupWindow(activity, activity.getString(R.string.instruction_add_new_device));
            return false;
        }else if (checkBluetooth && !Utils.isBluetoothEnabled()){
            Utils.showSingleButtonPopupWindow(activity, activity.getString(R.string.enable_bluetooth));
            return false;
        }else if (checkLocation && !Utils.isLocationEnabled(activity)){
            Utils.showSingleButtonPopupWindow(activity, activity.getString(R.string.enable_location));
            return false;
        }else
            return true;
    }

    /**
     * Strips a leading 0 from each group, so "0a" becomes "a" and "00" becomes "0", and joins the
     * groups with underscores. For two-character groups this matches
     * changeMacAddressToEspDeviceId. An empty group, for example from "::", makes substring(0, 1)
     * throw.
     */
    public static String reformatEspDeviceId(String espMacId) {
        String esp_device_id = "_";

        String[] arr_set = espMacId.trim().toLowerCase().split(":");
        for (int count_set = 0; count_set < arr_set.length; count_set++) {
            if (arr_set[count_set].substring(0, 1).equalsIgnoreCase("0")) {
                esp_device_id = esp_device_id + arr_set[count_set].substring(1) + "_";
            } else {
                esp_device_id = esp_device_id + arr_set[count_set] + "_";

            }

        }
        return esp_device_id;
    }
    /**
     * Parses with the given pattern into a Calendar in the default zone, and returns null if the
     * pattern or the text is invalid.
     */
    public static Calendar getDayMonthYearFromDateString(String dateString,String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date date = sdf.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same one-day wrap as getUTCMillsFromHHMM, but the value is returned without dividing by
     * 1000, so it stays in milliseconds.
     */
    public static long getUTCSecondFromTimeZone(int HH, int mm,String timeZoneString) {
        long utc_time = Utility.getUTCTime(HH, mm, timeZoneString);

        if (utc_time < 0) {
            utc_time = utc_time + 86400000;
        }

        if (utc_time > 86400000) {
            utc_time = utc_time - 86400000;
        }

        return utc_time ;
    }
    public static String getTimeFromUTCSecondFromTimeZone(long utc_time_second, String timeZoneString,boolean is24Hour) {

        long offset = Utility.getTimeZoneDifferenceSeconds(timeZoneString);
        // Adding 86 400 before the second modulo keeps negative sums in range. For example, 3600
        // with an offset of −18 000 gives −14 400, which becomes 72 000, shown as 20:00.
        utc_time_second = ((utc_time_second + offset) % 86400 + 86400) % 86400;
        long hrs = utc_time_second / 3600;
        long minute = (utc_time_second % 3600) / 60;
        String time = String.format("%02d:%02d", hrs, minute);
        if(!is24Hour){
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
                Date parseDate = inputFormat.parse(time);
                return new SimpleDateFormat("hh:mm a").format(parseDate);
            } catch (Exception e) {
                return time;
            }
        }else
            return time;


    }

    /**
     * Parses the text as a time in fromTimeZone and formats the same instant in toTimeZone. It
     * returns null on a parse failure, which getLocalDateByUTCMillisecond relies on.
     */
    public static String getDateTimeFromOneTimeZoneToAnother(Context context, String format, String millis, String fromTimeZone, String toTimeZone){
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
        String localDate = millis;
        try {
            Date value = formatter.parse(millis);
            formatter.setTimeZone(TimeZone.getTimeZone(toTimeZone));
            localDate = formatter.format(value);
            return localDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Reformats a date string from oldFormat to newFormat, returning "00:00" if it cannot be
     * parsed.
     */
    public static String getHrMinAmPmFromFullDate(String millis,String oldFormat,String newFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(oldFormat);
        try {
            Date value = formatter.parse(millis);
            SimpleDateFormat dateFormatter = new SimpleDateFormat(newFormat);
            return dateFormatter.format(value);
        } catch (ParseException e) {
            return "00:00";
        }
    }

    /**
     * Formats the instant in UTC, then converts that text into toTimeZone using the same pattern.
     * Any failure or null gives "0000-00-00 00:00".
     */
    public static String getLocalDateByUTCMillisecond(Context context, String toTimeZone, long millis, String format)
    {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String localDate = formatter.format(new Date(millis));
            localDate = Utils.getDateTimeFromOneTimeZoneToAnother(context, format, localDate, "UTC", toTimeZone);
            if (localDate != null)
                return localDate;
            else
                return "0000-00-00 00:00";
        }catch (Exception e){
            return "0000-00-00 00:00";
        }
    }

    /**
     * True as soon as any value is below 1000. An empty list or a list where every value is 1000
     * or more gives false.
     */
    public static boolean isLargeStackAuthorizedAutoClose(ArrayList<Integer> stackArray) {

        for (int i = 0; i < stackArray.size(); i++) {
            if (stackArray.get(i) < 1000) {
                return true;
            }

        }
        return false;
    }


    public static void unSubscribeNotificationTopic(final Context context,Realm realm,int guest_user_id) {
    }


    /**
     * Reads the remaining battery capacity as a percentage from BatteryManager. appendLog adds
     * this value to every entry.
     */
    public static int getBatteryPercentage(Context context) {

        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

    }

    public static String getAccuracyStrengthStatus(float currentAccuracy) {

        String strength;
        // Both bounds are exclusive, so exactly 30, exactly 60, zero and negative values all give
        // WEAK SIGNAL. For example, 45 gives FAIR SIGNAL.
        if (currentAccuracy > 0 && currentAccuracy < 30) {
            strength = "GOOD SIGNAL";
        } else if (currentAccuracy > 30 && currentAccuracy < 60) {
            strength = "FAIR SIGNAL";
        } else {
            strength = "WEAK SIGNAL";
        }
        return strength;
    }

    /**
     * Converts hours and minutes to seconds. For example, 1 h 30 min gives 5400.
     */
    public static int hourminToSec(int hrs, int min) {
        return ((hrs * 60) + min) * 60;
    }

    /**
     * Start and end both 0 means all day. When end is before start, the window crosses midnight
     * and matches after start or before end; otherwise it needs start < c < end. Both edges are
     * exclusive, so c equal to st gives "none". For example, st = 79 200, et = 7200 and c = 3600
     * gives specific_time.
     */
    public static String isScheduleAccessTimeValid(long c,int st,int et){

        if(st==0&&et==0){
            return "full_time";
        }
        else{
            if(et<st){
                if(c<et){
                    return "specific_time";
                } else if(c>st){
                    return "specific_time";
                }
            }

            if(c>st&&c<et){
                return "specific_time";
            }else{
                return "none";
            }
        }

    }

    /**
     * Keys and result codes for passing location results: SUCCESS_RESULT is 0 and FAILURE_RESULT
     * is 1. As a non-static inner class, it can hold these fields only because they are
     * compile-time constants.
     */
    public class LocationConstants {
        public static final int FAILURE_RESULT = 1;
        public static final String LATITUDE = "latitude";
        public static final String LOCATION_DATA_AREA = "com.example.LOCATION_DATA_AREA";
        public static final String LOCATION_DATA_CITY = "com.example.LOCATION_DATA_CITY";
        public static final String LOCATION_DATA_EXTRA = "com.example.LOCATION_DATA_EXTRA";
        public static final String LOCATION_DATA_STREET = "com.example.LOCATION_DATA_STREET";
        public static final String LONGITUDE = "longitude";
        public static final String PACKAGE_NAME = "com.example";
        public static final String RECEIVER = "com.example.RECEIVER";
        public static final String RESULT_DATA_KEY = "com.example.RESULT_DATA_KEY";
        public static final int SUCCESS_RESULT = 0;
    }

}
