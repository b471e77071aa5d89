/*
 * Gives Robolectric tests shared host-side setup: the application, the ContactsStandIn provider on
 * the contacts authority, a style package signed with a foreign key, a polling wait, solid-colour
 * JPEG bytes and a loopback HTTP server. The one state shared with the app is the helper that
 * OpenHelperManager holds statically. contacts() clears it, so a test should call contacts()
 * before anything asks CallerViewDataHelper for a helper. Otherwise the test would get a helper
 * bound to an earlier test's database.
 */
package com.cyvalor.screencaller;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.ContactsStandIn;

/** The host's side for tests: the contacts stand-in, fresh databases, a local HTTP server, waiting. */
public final class TestHost {

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the contacts stand-in and forgets the OrmLite helper of an earlier test's database. */
    public static ContentResolver contacts() {
        // The cached helper points at the previous test's database; with it cleared, the next
        // getHelper call opens one on this test's database.
        OpenHelperManager.setHelper(null);
        // Queries to ContactsContract URIs now reach ContactsStandIn, because it is registered
        // under the contacts authority.
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        return app().getContentResolver();
    }

    /**
     * Installs the style package com.example.otherstyle, signed with another key than the app, and
     * puts the chosen style's rows on it; making its AnimationView sets the property otherstyle.made.
     */
    public static void chooseStyleOfAnotherSignature() {
        PackageInfo style = new PackageInfo();
        style.packageName = "com.example.otherstyle";
        style.signatures = new Signature[] {new Signature("0a0b0c")};
        style.applicationInfo = new ApplicationInfo();
        style.applicationInfo.packageName = style.packageName;
        style.applicationInfo.sourceDir = "/data/app/com.example.otherstyle/base.apk";
        Shadows.shadowOf(app().getPackageManager()).installPackage(style);
        // Every row stored with is_chosen equal to the text "true" is moved to the new package, so
        // whichever style is chosen now loads from it.
        RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper.getHelper(app()).getButtonDao();
        for (Button b : dao.queryForEq("is_chosen", "true")) {
            b.setPackage(style.packageName);
            dao.update(b);
        }
        // Clears a value a previous test in the same JVM may have left, so a later null check
        // reflects only what happens after this call.
        System.clearProperty("otherstyle.made");
    }

    /** Idles the main looper until the condition holds (background threads finish meanwhile); fails after 5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give about 5 s, plus the time spent idling. The condition
        // is checked after each idle, so tasks that background threads posted to the main looper
        // have run first.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // An AssertionError makes JUnit report a timeout as a test failure rather than an error.
        throw new AssertionError("condition not reached");
    }

    /**
     * Encodes a width × height bitmap filled with one colour as a JPEG at quality 90, giving bytes
     * that can serve as an image body.
     */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static byte[] jpeg(int width, int height) {
        return jpeg(width, height, Color.RED);
    }

    /** A local HTTP server on 127.0.0.1 answering GETs of the paths put into it (404 otherwise). */
    public static final class Server implements AutoCloseable {
        public final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Server() throws java.io.IOException {
            // Port 0 lets the OS choose a free port, which url() reads back; a backlog of 0 means
            // the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Every request is counted, including those answered 404. getPath() drops the
                // query string, so "/a?x=1" counts under "/a".
                hits.merge(path, 1, Integer::sum);
                byte[] body = pages.get(path);
                // The HttpServer API treats -1 as "no body", so a 404 sends only headers; a 200
                // declares the exact byte count.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // The exchange is closed on both branches so the connection is released even when
                // no body was written.
                exchange.close();
            });
            server.start();
        }

        /**
         * Returns this so puts can be chained, as in new Server().put("/a", "x").put("/b", "y").
         */
        public Server put(String path, String body) {
            pages.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return this;
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }
}
