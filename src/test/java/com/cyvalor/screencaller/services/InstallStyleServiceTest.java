/*
 * Checks that installing or reloading a style package fills the button table with that package's
 * rows, through a receiver and the intent service it starts. install registers packages with the
 * package manager; for a style package it also compiles real resources with aapt so the service
 * can read them. broadcast then acts as the platform: it calls the receiver, takes the service
 * intent it started and runs that service on the test thread. rows counts the stored rows per
 * package, and most assertions read that count.
 */
package com.cyvalor.screencaller.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import com.cyvalor.screencaller.Receiver.InstallNewStyleReceiver;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.ui.CustomizationListActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstallStyleServiceTest {

    private static final String SNOW = "com.example.snowstyle";
    private final Application app = TestHost.app();
    /**
     * Set in setUp; read by rows and by the answer-button query.
     */
    private RuntimeExceptionDao<Button, Integer> buttons;

    @Before
    public void setUp() {
        TestHost.contacts();
        buttons = CallerViewDataHelper.getHelper(app).getButtonDao();
    }

    /** Installs a package as the package manager would; with resources, they come from an APK that aapt builds from src/test/resources/stylepkg. */
    private void install(String pkg, boolean withStyle) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (withStyle) {
            // Holds the aapt output; deleteOnExit removes it when the JVM ends, not after each
            // test.
            File apk = File.createTempFile("snowstyle", ".apk");
            apk.deleteOnExit();
            // Needs aapt on the PATH and the framework resource APK at that path; -f lets it
            // overwrite the empty temp file.
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/test/resources/stylepkg/AndroidManifest.xml",
                    "-S", "src/test/resources/stylepkg/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "-F", apk.getPath()).inheritIO().start();
            // A nonzero aapt exit fails the test here, before any resource lookup can fail less
            // clearly.
            assertEquals(0, aapt.waitFor());
            AssetManager assets = new AssetManager();
            assets.addAssetPath(apk.getPath());
            // Keyed by package name, so resource lookups for this package are answered from the
            // compiled APK; a package installed without a style gets no entry.
            ShadowPackageManager.resources.put(pkg, new Resources(assets, app.getResources().getDisplayMetrics(), null));
        }
    }

    /** Hands the broadcast to the receiver the manifest registers for it, as Android does, and runs the service it starts. */
    private void broadcast(Intent intent) {
        intent.putExtra(Intent.EXTRA_UID, 10099);
        // Takes the first receiver matching the intent; an action with no registered receiver
        // makes get(0) throw.
        shadowOf(app).getReceiversForIntent(intent).get(0).onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously, so its rows exist before broadcast
        // returns.
        Robolectric.buildIntentService(InstallStyleService.class, started).create().handleIntent();
        // Runs work posted to the main thread, such as updates to a list that is already open.
        ShadowLooper.idleMainLooper();
    }

    private long rows(String pkg) throws Exception {
        // setCountOf(true) turns the query into a COUNT over rows whose package column equals pkg;
        // an unknown package gives 0.
        return buttons.countOf(buttons.queryBuilder().setCountOf(true).where().eq(CallerViewHelper.PACKAGE, pkg).prepare());
    }

    @Test
    public void anInstalledStylePackageAddsItsRowsAndAnotherPackageNone() throws Exception {
        install(SNOW, true);
        install("com.example.game", false);
        // The non-style package goes through the same receiver and service, so a zero count shows
        // the service adds nothing for it.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertEquals(0, rows("com.example.game"));

        // Opened before the style arrives, so the count checked below belongs to a list that was
        // already showing.
        CustomizationListActivity list = Robolectric.buildActivity(CustomizationListActivity.class).setup().get();
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SNOW)));
        assertEquals(15, rows(SNOW));
        shadowOf(list.getListView()).populateItems();
        assertEquals(1, list.getListView().getCount());
        assertEquals(40, buttons.queryForFirst(buttons.queryBuilder().where().eq(CallerViewHelper.BUTTON_TYPE, "answer").prepare()).getTop());
    }

    /** The older twin (built, not in the manifest) from its own receiver: a package that is no style adds none, a style without a caller font all its rows. */
    @Test
    public void theOlderTwinAddsAWholeStyleAndNoneForAnotherPackage() throws Exception {
        install(SNOW, true);
        install("com.example.game", false);
        for (String pkg : new String[] {"com.example.game", SNOW}) {
            // Fully qualified because the simple name InstallNewStyleReceiver is imported from
            // another package and names the other receiver.
            new com.cyvalor.screencaller.Background.InstallNewStyleReceiver().onReceive(app,
                    new Intent(InstallNewStyleReceiver.INSTALL_NEW_STYLE).putExtra(InstallNewStyleReceiver.PACKAGE_NAME, pkg));
            // Same synchronous run as in broadcast, but with no uid extra and no idling of the
            // main looper.
            Robolectric.buildIntentService(com.cyvalor.screencaller.Background.InstallStyleService.class,
                    shadowOf(app).getNextStartedService()).create().handleIntent();
        }
        assertEquals(0, rows("com.example.game"));
        // This path is expected to add 26 rows for the same package, against 15 through the
        // manifest receiver.
        assertEquals(26, rows(SNOW));
    }

    @Test
    public void reloadingTheChosenStyleKeepsItChosen() throws Exception {
        install(SNOW, true);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SNOW)));
        CallerViewHelper.setStyleChosen("Snow", buttons);
        broadcast(new Intent(InstallNewStyleReceiver.RELOAD_STYLE).putExtra(InstallNewStyleReceiver.PACKAGE_NAME, SNOW));
        // Still 15 after the reload, so reloading replaces the package's rows instead of adding a
        // second set.
        assertEquals(15, rows(SNOW));
        assertEquals(SNOW, CallerViewHelper.getChoosenPackageName(app));
    }
}
