/*
 * Static helpers that show a Toast, centred by default. Every overload ends in the (Context,
 * String, boolean) version, which picks the duration from the message length.
 */
package com.calralor.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public final class ToastUtils {

    public static final void showToast(Context context, String msg) {
        Log.e("@@@@@@ ", "showToast: " + msg);
        showToast(context, msg, true);
    }

    public static final void showToast(Context context, int resourceId) {
        showToast(context, resourceId, true);
    }

    public static final void showToast(Context context, int resourceId, boolean showWithCenter) {
        // The resource must hold unstyled text, because getText returns a CharSequence that is
        // cast to String here.
        showToast(context, (String) context.getResources().getText(resourceId), showWithCenter);
    }

    public static final void showToast(Context context, String msg, boolean showWithCenter) {
        // A null or empty message shows nothing.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        int toast_duration = Toast.LENGTH_SHORT;
        // A message of 15 or more characters gets LENGTH_LONG. For example, "Device offline!" (15
        // characters) shows long, while 14 characters stays short.
        if (msg.length() >= 15) {
            toast_duration = Toast.LENGTH_LONG;
        }
        Toast toast = Toast.makeText(context, msg, toast_duration);
        if (showWithCenter) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static final void showInfo(Context context, String text, String info) {
        showToast(context, info, true);
    }

}
