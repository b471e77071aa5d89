/*
 * Runs StylesShopHelper.UpdateStyleList against a local HTTPS server that answers for
 * styles.example. A key pair is made with keytool and served by HttpsServer. The server is reached
 * through a CONNECT tunnel that the JVM's https proxy properties point to, while the default SSL
 * socket factory trusts only that key. The same server answers three times in order: first 404,
 * then a body that is not JSON, then a one-style feed. Only the last one should fill the style
 * tables. The socket factory and proxy properties are global, so the finally block restores them
 * and closes the tunnel and server.
 */
package com.cyvalor.screencaller.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.Style;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the app's https fetch uses here, fails beside Robolectric's Conscrypt
public class StylesShopHelperTest {

    /**
     * One style with id 7 and a single featured period; its name, package and author are what the
     * assertions at the end read back.
     */
    private static final String FEED = "[{\"Id\":7,\"Name\":\"Snow\",\"URL\":\"market://details?id=com.example.snowstyle\","
            + "\"ImageURL\":\"http://styles.example/snow.png\",\"Author\":\"Ann\",\"PackageName\":\"com.example.snowstyle\","
            + "\"IsPaid\":1,\"LastUpdate\":\"2026-11-02 10:00:00\","
            + "\"Featured\":[{\"StartDate\":\"2026-11-01 00:00:00\",\"StopDate\":\"2026-12-31 00:00:00\"}]}]";

    @Test
    public void theFeedIsStoredAndNothingWhenItIsDownOrBroken() throws Exception {
        TestHost.contacts();
        Application app = TestHost.app();
        CallerViewDataHelper db = CallerViewDataHelper.getHelper(app);

        // The code's fixed address is https://styles.example/... (port 443): a TLS server with a key
        // made here for styles.example answers, reached through the JVM's https proxy setting and a
        // CONNECT tunnel; it has no feed at first.
        File keys = new File("target/styles-example.p12");
        // keytool -genkeypair refuses an alias that already exists, so a keystore left by an
        // earlier run is removed first.
        keys.delete();
        // The SAN entry for styles.example lets hostname checks on that host pass; a validity of 2
        // days is enough for one run.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "styles", "-keyalg", "RSA",
                "-dname", "CN=styles.example", "-ext", "SAN=dns:styles.example", "-validity", "2").inheritIO().start();
        // A non-zero exit from keytool fails the test here rather than at keystore loading.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which then trusts only the one certificate
        // made above.
        trusted.load(null, null);
        trusted.setCertificateEntry("styles", store.getCertificate("styles"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        // The JDK's SunJSSE provider is named explicitly, matching the Conscrypt mode chosen for
        // the class.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // The handler runs on the server's threads while the test sets the body, so the reference
        // is shared through an atomic.
        AtomicReference<String> feed = new AtomicReference<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/site/ver/styles.php", exchange -> {
            // No body yet gives a 404 with length -1, meaning headers only.
            byte[] body = feed.get() == null ? null : feed.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The proxy listens on a free loopback port whose number goes into https.proxyPort.
        ServerSocket tunnel = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
        Thread tunnels = new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    // Every accepted connection goes to the HTTPS server, whatever host the
                    // CONNECT line names.
                    Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
                    InputStream in = client.getInputStream();
                    String head = "";
                    // The CONNECT request head is read one byte at a time up to the blank line and
                    // discarded. A buffered read could swallow the first TLS bytes that follow it.
                    for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) head += (char) c;
                    // After this reply the client starts TLS over the same socket, which the pipes
                    // then carry to the server.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Each direction is copied on its own thread, so the loop goes straight back
                    // to accept the next connection.
                    pipe(target.getInputStream(), client.getOutputStream());
                    pipe(in, target.getOutputStream());
                }
            } catch (java.io.IOException closed) {
            }
        });
        // A daemon thread cannot keep the JVM alive if the test ends with the tunnel still open.
        tunnels.setDaemon(true);
        tunnels.start();
        // The factory in force before is saved so finally can put it back for other tests.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
            StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao());
            // The 404 stores no styles and leaves the last-update preference empty.
            assertEquals(0, db.getStyleDao().countOf());
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("styles_last_update", ""));

            // A body that is no list stores nothing and keeps the last-update date, so the styles are asked again.
            feed.set("<html>busy</html>");
            // The JSONException from parsing a non-list body reaches the caller.
            assertThrows(JSONException.class, () -> StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao()));
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("styles_last_update", ""));

            feed.set(FEED);
            StylesShopHelper.UpdateStyleList(app, db.getStyleDao(), db.getStyleFeaturesDao());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            tunnel.close();
            server.stop(0);
        }
        // Reading happens after finally, so the database checks run with the network settings
        // already restored; 7 is the Id in FEED.
        Style snow = db.getStyleDao().queryForId(7);
        assertEquals("Snow com.example.snowstyle Ann", snow.getName() + " " + snow.getPackageName() + " " + snow.getAuthor());
        // The one Featured entry in FEED gives exactly one feature row, also reachable through the
        // style.
        assertEquals(1, db.getStyleFeaturesDao().countOf());
        assertEquals(1, snow.getFeaturedList().size());
    }

    /** Copies from one socket's stream to another's on a thread of its own, until either side closes. */
    private static void pipe(InputStream from, OutputStream to) {
        Thread copy = new Thread(() -> {
            try {
                // transferTo copies until the input reaches end of stream; closing the output
                // afterwards passes that end on to the other side.
                from.transferTo(to);
                to.close();
            } catch (java.io.IOException closed) {
            }
        });
        copy.setDaemon(true);
        copy.start();
    }
}
