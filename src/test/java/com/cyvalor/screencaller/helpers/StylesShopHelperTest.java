package com.cyvalor.screencaller.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StylesShopHelperTest {

    private static final String FEED = "[{\"Id\":7,\"Name\":\"Snow\",\"URL\":\"market://details?id=com.example.snowstyle\","
            + "\"ImageURL\":\"http://styles.example/snow.png\",\"Author\":\"Ann\",\"PackageName\":\"com.example.snowstyle\","
            + "\"IsPaid\":1,\"LastUpdate\":\"2026-11-02 10:00:00\","
            + "\"Featured\":[{\"StartDate\":\"2026-11-01 00:00:00\",\"StopDate\":\"2026-12-31 00:00:00\"}]}]";

    @Test
    public void theFeedIsStoredAndNothingWhenItIsDown() throws Exception {
        TestHost.contacts();
        Application app = TestHost.app();
        CallerViewDataHelper db = CallerViewDataHelper.getHelper(app);

        // The code's fixed address is http://styles.example/... (port 80): the JVM's proxy setting
        // hands its requests to a local server, which has no feed at first.
        try (TestHost.Server server = new TestHost.Server()) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", server.url().substring(server.url().lastIndexOf(':') + 1));
            StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao());
            assertEquals(0, db.getStyleDao().countOf());
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("styles_last_update", ""));

            server.put("/site/ver/styles.php", FEED);
            StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Style snow = db.getStyleDao().queryForId(7);
        assertEquals("Snow com.example.snowstyle Ann", snow.getName() + " " + snow.getPackageName() + " " + snow.getAuthor());
        assertEquals(1, db.getStyleFeaturesDao().countOf());
        assertEquals(1, snow.getFeaturedList().size());
    }
}
