/*
 * A Robolectric test of the payment web view. It checks that the page given in the "paypal_url"
 * extra is loaded and that a "Phone" script interface is registered. It then calls that
 * interface's updateApp(false), which must cancel the result, show the failure toast and leave
 * FULL_VERSION false.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaypalWebViewTest {

    @Test
    public void loadsThePayPageWhoseScriptReachesUpdateAppAndARefusalLeavesTheAppFree() throws Exception {
        Intent intent = new Intent(TestHost.app(), PaypalWebView.class).putExtra("paypal_url", "http://paykey.example/pay");
        PaypalWebView a = Robolectric.buildActivity(PaypalWebView.class, intent).setup().get();
        WebView page = a.findViewById(R.id.webview);
        // The loaded address must be exactly the one passed in the intent extra.
        assertEquals("http://paykey.example/pay", shadowOf(page).getLastLoadedUrl());

        Object phone = shadowOf(page).getJavascriptInterface("Phone");
        // Called by reflection, since the interface's class is only known at run time.
        Method updateApp = phone.getClass().getMethod("updateApp", boolean.class);
        // WebView exposes only methods with this annotation to page scripts on newer Android
        // versions, so its presence is checked as well.
        assertTrue(updateApp.isAnnotationPresent(JavascriptInterface.class));
        // false is the refusal path; the checks below cover result code, toast and stored flag.
        updateApp.invoke(phone, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.paypal_webview_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(Constants.FULL_VERSION, false));
    }
}
