package com.cyvalor.screencaller.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.Style;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StylesShopHelperTest {

    private static final String FEED = "[{\"Id\":7,\"Name\":\"Snow\",\"URL\":\"market://details?id=com.example.snowstyle\","
            + "\"ImageURL\":\"http://styles.example/snow.png\",\"Author\":\"Ann\",\"PackageName\":\"com.example.snowstyle\","
            + "\"IsPaid\":1,\"LastUpdate\":\"2026-11-02 10:00:00\","
            + "\"Featured\":[{\"StartDate\":\"2026-11-01 00:00:00\",\"StopDate\":\"2026-12-31 00:00:00\"}]}]";

    /** The code's fixed address is http://styles.example/... (port 80); the hosts file points the name here. */
    private static HttpServer feedServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/site/ver/styles.php", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void theFeedIsStoredAndNothingWhenItIsDown() throws Exception {
        TestHost.contacts();
        Application app = TestHost.app();
        CallerViewDataHelper db = CallerViewDataHelper.getHelper(app);

        StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao());
        assertEquals(0, db.getStyleDao().countOf());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("styles_last_update", ""));

        HttpServer server = feedServer();
        try {
            StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao());
        } finally {
            server.stop(0);
        }
        Style snow = db.getStyleDao().queryForId(7);
        assertEquals("Snow com.example.snowstyle Ann", snow.getName() + " " + snow.getPackageName() + " " + snow.getAuthor());
        assertEquals(1, db.getStyleFeaturesDao().countOf());
        assertEquals(1, snow.getFeaturedList().size());
    }
}
