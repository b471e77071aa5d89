/*
 * Plays the host's part and then walks through up to three screens. ContactsStandIn is installed
 * under the com.android.contacts authority and filled with three contacts. Each screen is built
 * from the intent its predecessor started, printed as an indented tree of visible non-empty text
 * views and drawn into a PNG. The walk stops when no activity was started, when the started intent
 * has no component (it is printed instead), or after the third screen.
 */
package com.cyvalor.screencaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.ContactsStandIn;

/**
 * The start: does the host's part (a few phone contacts), starts the launcher activity that the
 * manifest names, as Android would, prints what each screen shows and saves a screenshot of each
 * in target/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registering under com.android.contacts makes queries aimed at the system contacts
        // provider reach ContactsStandIn.
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsStandIn.addContact(cr, "Anna Nowak", "anna@example.com", "com.google", "anna@example.com", null, "+48600100200");
        ContactsStandIn.addContact(cr, "Bob Smith", "anna@example.com", "com.google", null, null, "+48600100300");
        ContactsStandIn.addContact(cr, "Carla Diaz", null, null, null, null, "+48600100400", "+48221234567");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent next = launch;
        for (int screen = 1; next != null && screen <= 3; screen++) {
            String name = next.getComponent().getClassName();
            // The activity class is loaded by name from the intent's component, and setup takes it
            // through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
            // Runs any posted work so the view tree reflects what the screen shows after loading.
            ShadowLooper.idleMainLooper();
            System.out.println("== screen " + screen + ": " + name);
            View root = activity.getWindow().getDecorView();
            print(root, "");
            // The first screen is saved as target/start.png, later ones as target/start-2.png and
            // target/start-3.png.
            save(root, "target/start" + (screen == 1 ? "" : "-" + screen) + ".png");
            next = shadowOf(activity).getNextStartedActivity();
            // An intent with no component cannot be loaded by class name here, so it is printed
            // and the walk stops.
            if (next != null && next.getComponent() == null) {
                System.out.println("== then starts " + next);
                next = null;
            }
        }
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds one space of indent.
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }

    private static void save(View root, String file) throws Exception {
        // Width and height are raised to at least 1, because createBitmap rejects a zero size for
        // a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}
