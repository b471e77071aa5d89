/*
 * Checks the style list and the call screen that uses the chosen style. setUp opens the list, adds
 * the built-in styles and White ICS, then pauses and resumes it before any test reads the rows.
 * rows joins each row's two texts, where the chosen style carries a marker, and pick clicks a
 * named style and then an item of the dialog it opens. callScreen gives bindService the
 * InCallService binder and builds the call screen, so the tests can check which drawables and
 * caller name it shows.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.services.InCallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomizationListActivityTest {

    private ActivityController<CustomizationListActivity> list;

    @Before
    public void setUp() {
        TestHost.contacts();
        list = Robolectric.buildActivity(CustomizationListActivity.class).setup();
        ThemesHelper.setUpStyles(list.get());
        ThemesHelper.addWhiteIcs(list.get());
        // The styles are added after the list has been set up; the pause and resume come before
        // any row is read.
        list.pause().resume();
    }

    private String rows() {
        ListView view = list.get().getListView();
        // Rows exist as child views only after populateItems, which both helpers need before
        // reading children.
        shadowOf(view).populateItems();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.append(((TextView) view.getChildAt(i).findViewById(android.R.id.text1)).getText())
                    .append(((TextView) view.getChildAt(i).findViewById(android.R.id.text2)).getText()).append(';');
        }
        return rows.toString();
    }

    private void pick(String style, int item) {
        ListView view = list.get().getListView();
        shadowOf(view).populateItems();
        for (int i = 0; i < view.getCount(); i++) {
            // Clicks every row whose title matches; if none matches, the dialog clicked next is
            // whichever dialog was opened last.
            if (style.equals(((TextView) view.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                shadowOf(view).performItemClick(i);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Binds InCallService as Android would, then opens the call screen. */
    private InCallActivity callScreen(Intent intent) {
        InCallService service = Robolectric.buildService(InCallService.class).create().get();
        // Binding to this component now yields the service's own binder, without a real
        // connection.
        shadowOf(TestHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestHost.app(), InCallService.class), service.onBind(null));
        return Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
    }

    @Test
    public void usingAStyleChangesWhatTheCallScreenDraws() {
        String chosen = list.get().getString(R.string.customization_list_chosen);
        // Minimalistic is the style chosen at start, and the list keeps this order.
        assertEquals("Minimalistic" + chosen + ";Bold;Iconic;White ICS;", rows());
        // Item 0 of the style's dialog makes it the chosen style.
        pick("Bold", 0);
        assertEquals("Minimalistic;Bold" + chosen + ";Iconic;White ICS;", rows());

        shadowOf((TelephonyManager) TestHost.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        InCallActivity screen = callScreen(null);
        // The answer button's background shows the Bold drawable after the switch.
        assertEquals(R.drawable.bold_answer_on, shadowOf(screen.findViewById(R.id.incoming_RL_call_buts_answer)
                .getBackground()).getCreatedFromResId());
    }

    @Test
    public void previewShowsTheSampleCallerInTheStyle() {
        ContentResolver cr = TestHost.app().getContentResolver();
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "+48 600 100 200");
        ContentValues row = new ContentValues();
        row.put("_id", anna);
        // A provider row that marks the contact for display, with a photo file named after its id.
        row.put("can_display", "1");
        row.put("photo_filepath", anna + "_600.jpeg");
        cr.insert(ScreenCallerProvider.CONTENT_URI, row);

        // Item 2 of the style's dialog starts the preview, whose intent opens the call screen
        // below.
        pick("Iconic", 2);
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        InCallActivity screen = callScreen(started);
        // The preview shows the stored contact as the caller, drawn in the Iconic style.
        assertEquals("Anna Nowak", ((TextView) screen.findViewById(R.id.incoming_text_caller)).getText().toString());
        assertEquals(R.drawable.iconic_answer_on, shadowOf(screen.findViewById(R.id.incoming_RL_call_buts_answer)
                .getBackground()).getCreatedFromResId());
    }
}
