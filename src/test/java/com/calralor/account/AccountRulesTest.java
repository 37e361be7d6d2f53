/*
 * Robolectric tests, run under HostRunner after AppHost.start(), for the Validation field checks,
 * the MAC-to-device-id helpers in Utils and token expiry. The field test wraps one EditText in a
 * TextInputLayout and feeds it through each check in turn, asserting the error the layout shows or
 * its removal. The token test writes hand-made JWTs under the "tkn" key and checks isTokenExpired
 * against their exp claims.
 */
package com.calralor.account;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class AccountRulesTest {

    @Test
    public void fieldChecksSetAndClearTheirErrors() throws Exception {
        AppHost.start();
        // The launched activity serves as the Context for building views and formatting string
        // resources.
        Activity a = AppHost.launch();
        TextInputLayout label = new TextInputLayout(a);
        EditText field = new EditText(a);
        label.addView(field);
        // The hint gives the field's name for the required message, which formats "Name" into
        // validation_is_required_.
        label.setHint("Name");

        // Blanks count as empty, so the required message appears rather than the length one.
        field.setText("   ");
        assertFalse(Validation.chkRequiredWithEditTextError(a, field, label, label, 2, 5));
        assertEquals(a.getString(R.string.validation_is_required_, "Name"), label.getError().toString());
        // Trimmed this has 6 characters, which is over the maximum of 5; " abcde " passes below,
        // so surrounding spaces are not counted and the maximum is included.
        field.setText(" abcdef ");
        assertFalse(Validation.chkRequiredWithEditTextError(a, field, label, label, 2, 5));
        assertEquals(a.getString(R.string.validation_length, 2, 5), label.getError().toString());
        field.setText(" abcde ");
        assertTrue(Validation.chkRequiredWithEditTextError(a, field, label, label, 2, 5));
        assertNull(label.getError());

        field.setText("a@b.io");
        assertFalse(Validation.chkEmailAddressWithEditTextError(a, field, label, label, 10, 64));
        field.setText("someone.mail.example");
        assertFalse(Validation.chkEmailAddressWithEditTextError(a, field, label, label, 10, 64));
        // This text is 20 characters long and within 10..64, so the fixed English message comes
        // from the missing "@".
        assertEquals("Please enter valid email address.", label.getError().toString());
        field.setText("someone@mail.example");
        assertTrue(Validation.chkEmailAddressWithEditTextError(a, field, label, label, 10, 64));

        // A space is not an allowed password character, while the 13 characters at 763, with $, _,
        // !, @, # and &, all are.
        field.setText("pass word");
        assertFalse(Validation.isValidPasswordWithEditTextError(a, field, label, label, 4, 64));
        assertEquals(a.getString(R.string.allow_password_character), label.getError().toString());
        field.setText("Pa$$w0rd_!@#&");
        assertTrue(Validation.isValidPasswordWithEditTextError(a, field, label, label, 4, 64));

        // A range bounds the number, both ends included.
        field.setText("5");
        assertTrue(Validation.chkRangeWithEditTextError(a, field, label, label, 1, 5));
        field.setText("6");
        assertFalse(Validation.chkRangeWithEditTextError(a, field, label, label, 1, 5));
        // The message is formatted with both bounds, 1 and 5.
        assertEquals(a.getString(R.string.validation_range, 1, 5), label.getError().toString());

        EditText confirm = new EditText(a);
        confirm.setText("Pa$$w0rd_!@#& ");
        // At this point field still holds "6", so the two differ; 777 passes although confirm ends
        // in a space, so a trailing space does not count in the comparison.
        assertFalse(Validation.compareFieldsWithEditTextError(field, confirm, label));
        field.setText("Pa$$w0rd_!@#&");
        assertTrue(Validation.compareFieldsWithEditTextError(field, confirm, label));
    }

    @Test
    public void espDeviceIdsFromMacAddresses() {
        AppHost.start();
        // Each octet is lowercased with its leading zeros dropped ("0A" gives "a", "00" gives
        // "0"), and the octets are joined and wrapped by underscores.
        assertEquals("_24_a_c4_0_1f_b0_", Utils.changeMacAddressToEspDeviceId("24:0A:C4:00:1F:B0"));
        // Surrounding spaces and mixed case give the same id.
        assertEquals("_24_a_c4_0_1f_b0_", Utils.reformatEspDeviceId(" 24:0a:C4:00:1f:B0 "));
        assertTrue(Utils.isDeviceIdFormatValid("24:0a:c4:00:1f:b0"));
        // A one-digit octet fails, and so does a dash in place of a colon (787).
        assertFalse(Utils.isDeviceIdFormatValid("24:0a:c4:00:1f:b"));
        assertFalse(Utils.isDeviceIdFormatValid("24-0a:c4:00:1f:b0"));
    }

    @Test
    public void tokenExpiresAtItsExpClaim() {
        AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(Utils.isTokenExpired(app));
        // token(-5) has an exp five seconds in the past, and token(60) one a minute ahead.
        SessionManagement.setStringValue(app, "tkn", Account.token(-5));
        assertTrue(Utils.isTokenExpired(app));
        SessionManagement.setStringValue(app, "tkn", Account.token(60));
        assertFalse(Utils.isTokenExpired(app));
    }
}
