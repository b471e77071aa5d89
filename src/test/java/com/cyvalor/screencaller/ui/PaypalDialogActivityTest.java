/*
 * Robolectric tests of the pay key dialog. One test checks that a key is refused both without and
 * with a Google account: each attempt shows the same toast, leaves FULL_VERSION false and keeps
 * the dialog open. The other checks that the key-app button opens the key app's store page.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaypalDialogActivityTest {

    @Test
    public void payKeyVerificationIsRefusedWithAndWithoutAGoogleAccountAndTheAppStaysFree() throws Exception {
        TestHost.contacts();
        PaypalDialogActivity a = Robolectric.setupActivity(PaypalDialogActivity.class);
        String refused = a.getString(R.string.paypal_auth_failed);

        // First click with the field empty; the wait below expects one toast across both clicks.
        a.findViewById(R.id.insert_paykey_but).performClick();
        ((EditText) a.findViewById(R.id.paypal_paykey_edit)).setText("ABCD-1234-EFGH");
        a.findViewById(R.id.insert_paykey_but).performClick();
        // Polls for the toast count, because the refusal is not shown on the click itself.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // An account of type "com.google" is added, so the third click runs with a Google account
        // present.
        shadowOf(AccountManager.get(a)).addAccount(new Account("me@example.com", "com.google"));
        a.findViewById(R.id.insert_paykey_but).performClick();
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertFalse(prefs.getBoolean(Constants.FULL_VERSION, false));
        // A refused key must not close the dialog.
        assertFalse(a.isFinishing());
    }

    @Test
    public void keyAppButtonOpensItsStorePage() {
        PaypalDialogActivity a = Robolectric.setupActivity(PaypalDialogActivity.class);
        a.findViewById(R.id.paypal_activate_paypal).performClick();
        // The started intent's data string must be the market link for the key package.
        assertEquals("market://details?id=com.cyvalor.screencallerkey", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
