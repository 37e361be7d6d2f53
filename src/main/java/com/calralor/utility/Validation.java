/*
 * Form validators for EditText input that check the trimmed text and report the first failure:
 * empty, then length, then a pattern or value check. One family shows the message through
 * Utils.showSingleButtonPopupWindow; the other sets it as a TextInputLayout error and clears that
 * error once the input passes. On failure, focusView is given focus first and the edited field
 * last, so the field ends up focused; the methods return false instead of throwing, except where
 * noted.
 */
package com.calralor.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.calralor.R;

import java.util.regex.Pattern;

public class Validation {

    // Validate required field and its length
    public static boolean chkRequired(Activity activity, EditText editText, View focusView, String errorMessage, int minLength, int maxLength) {

        // Trimming means input made only of spaces counts as empty, and the length limits apply to
        // the trimmed text.
        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, errorMessage + " is required field");
            editText.requestFocus();
            return false;
        }

        // Both limits are inclusive, e.g. with 3 and 10 the input "  ab " trims to length 2 and
        // fails.
        if (str.length() < minLength || str.length() > maxLength) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, errorMessage + String.format(" length must be between %d to %d character", minLength, maxLength));
            editText.requestFocus();
            return false;
        }
        return true;
    }

    public static boolean chkRequiredWithEditTextError(Context context, EditText editText, TextInputLayout textInputLayout, View focusView, int minLength, int maxLength) {

        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            // The required message is built from the layout's hint, so the layout needs a hint for
            // the text to read well.
            textInputLayout.setError(context.getString(R.string.validation_is_required_, textInputLayout.getHint()));
            editText.requestFocus();
            return false;
        } else if (str.length() < minLength || str.length() > maxLength) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.validation_length, minLength, maxLength));
            editText.requestFocus();
            return false;
        }

        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);

        return true;
    }

    public static boolean chkRangeWithEditTextError(Context context, EditText editText, TextInputLayout textInputLayout, View focusView, int fromLengthRange, int toLengthRange) {

        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.validation_blank, fromLengthRange, toLengthRange));
            editText.requestFocus();
            return false;
        } else if (Integer.parseInt(str) < fromLengthRange || Integer.parseInt(str) > toLengthRange) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.validation_range, fromLengthRange, toLengthRange));
            editText.requestFocus();
            return false;
        }

        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);

        return true;
    }

    // compare two string
    public static boolean compareFields(Activity activity, EditText firstEditbox, EditText secondEditbox, View focusView, View focusView1, String errorMessage) {

        String str = firstEditbox.getText().toString().trim();
        String str1 = secondEditbox.getText().toString().trim();

        // Case-sensitive comparison of trimmed text; the two focus views are never used, and only
        // the second field is focused on mismatch.
        if (str.equals(str1)) {
            return true;
        }

        Utils.showSingleButtonPopupWindow(activity, errorMessage + " entered do not match");
        secondEditbox.requestFocus();
        return false;
    }


    public static boolean compareFieldsWithEditTextError(EditText firstEditbox, EditText secondEditbox, TextInputLayout confirmInputLayout) {

        String str = firstEditbox.getText().toString().trim();
        String str1 = secondEditbox.getText().toString().trim();

        if (str.equals(str1)) {
            confirmInputLayout.setErrorEnabled(false);
            confirmInputLayout.setError(null);
            return true;
        }

        // Uses a fixed English message rather than a string resource.
        confirmInputLayout.setError("entered do not match");
        secondEditbox.requestFocus();
        return false;
    }


    // check email address and its length
    public static boolean chkEmailAddress(Activity activity, EditText editText, View focusView, String primaryValue, String errorMsg, int minLength, int maxLength) {

        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            // Empty input and a failed pattern both show primaryValue, while a length failure
            // prefixes errorMsg.
            Utils.showSingleButtonPopupWindow(activity, primaryValue);
            editText.requestFocus();
            return false;
        }

        if (str.length() < minLength || str.length() > maxLength) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, errorMsg + String.format(" length must be between %d to %d character", minLength, maxLength));
            editText.requestFocus();
            return false;
        }

        // Patterns.EMAIL_ADDRESS is Android's built-in email pattern; it runs only after the
        // length check has passed.
        if (!Patterns.EMAIL_ADDRESS.matcher(str).matches()) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, primaryValue);
            editText.requestFocus();
            return false;
        }

        return true;
    }

    public static boolean chkEmailAddressWithEditTextError(Context context, EditText editText, TextInputLayout textInputLayout, View focusView, int minLength, int maxLength) {

        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            textInputLayout.setError("Please enter valid email address.");
            editText.requestFocus();
            return false;
        } else if (str.length() < minLength || str.length() > maxLength) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.validation_length, minLength, maxLength));
            editText.requestFocus();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(str).matches()) {
            focusView.requestFocus();
            textInputLayout.setError("Please enter valid email address.");
            editText.requestFocus();
            return false;
        }

        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);
        return true;
    }

    // validate password control to to character range and allow characters
    public static boolean isValidPassword(Activity activity, EditText editText, View focusView, String errorMsg, int minLength, int maxLength) {

        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, errorMsg + " is required field");
            editText.requestFocus();
            return false;

        } else if (str.length() < minLength || str.length() > maxLength) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, errorMsg + String.format(" length must be between %d to %d character", minLength, maxLength));
            editText.requestFocus();
            return false;

        } else if (!Pattern.compile("[a-zA-Z0-9!@#$&_]{4,64}").matcher(editText.getText().toString()).matches()) {
            focusView.requestFocus();
            Utils.showSingleButtonPopupWindow(activity, errorMsg + " " + activity.getString(R.string.allow_password_character));
            editText.requestFocus();
            return false;
        }
        return true;
    }

    public static boolean isValidPasswordWithEditTextError(Context context, EditText editText, TextInputLayout textInputLayout, View focusView, int minLength, int maxLength) {

        String str = editText.getText().toString().trim();

        if (str.length() < 1) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.validation_is_required));
            editText.requestFocus();
            return false;
        } else if (str.length() < minLength || str.length() > maxLength) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.validation_length, minLength, maxLength));
            editText.requestFocus();
            return false;
        } else if (!Pattern.compile("[a-zA-Z0-9!@#$&_]{4,64}").matcher(editText.getText().toString()).matches()) {
            focusView.requestFocus();
            textInputLayout.setError(context.getString(R.string.allow_password_character));
            editText.requestFocus();
            return false;
        }

        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);
        return true;
    }

    //check email address valid or not
    public static boolean chkEmailAddress(Activity activity, String emailAddress) {

        // Stricter than Patterns.EMAIL_ADDRESS: the part before @ must be 2 to 256 of letters,
        // digits, dot, underscore or hyphen, and the domain and ending must be lowercase letters
        // only, so an uppercase domain fails.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9._-]{2,256}+@[a-z]{2,64}+\\.+[a-z]{2,25}+");

        // A null emailAddress throws here, since matcher dereferences its input.
        if (!pattern.matcher(emailAddress).matches()) {
            Utils.showSingleButtonPopupWindow(activity, "Please enter valid email account for voice assistant");
            return false;
        }
        return true;
    }

}
