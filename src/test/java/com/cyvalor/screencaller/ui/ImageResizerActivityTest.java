/*
 * Robolectric tests that drive the picture editor through each way it is started: a gallery pick,
 * an address-book photo, a style's default caller picture and a failed download. Each test builds
 * the editor from an intent carrying id, mode and social type. When the editor asks the gallery,
 * `pick` answers with a generated JPEG. The test then presses OK, cancel or back and checks the
 * file under the external Photos folder and the image name stored for the contact or style button.
 * setUp must run first, because it mounts storage and adds the contact whose id and number make up
 * the expected file names. The social picker test reuses the package-visible helpers.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.Contact;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageResizerActivityTest {

    private ContentResolver cr;
    /**
     * Id of the contact added in setUp; the expected photo name joins it with an underscore and
     * the number without its plus sign.
     */
    private long anna;

    @Before
    public void setUp() {
        cr = TestHost.contacts();
        // `photo` resolves saved pictures under the external storage directory, so storage is
        // reported mounted before any editor runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "+48 600 100 200");
    }

    static Activity editor(Intent intent) {
        // setup() takes the activity through create, start and resume, so the editor has already
        // made its first request by the time a test inspects it.
        return Robolectric.buildActivity(ImageResizerActivity.class, intent).setup().get();
    }

    /**
     * Tests use mode 1 with "None" for a local picture, and mode 0 with "Google" plus an
     * "extra_url" extra for a download.
     */
    static Intent editorIntent(long id, int mode, String socialType) {
        return new Intent(TestHost.app(), ImageResizerActivity.class).putExtra("id", id).putExtra("mode", mode)
                .putExtra("extra_social_type", socialType);
    }

    /** Answers the editor's gallery pick with a picture file; checks what it asked for. */
    private static void pick(Activity editor, int width, int height) throws Exception {
        // Consumes the editor's pending request; the same intent is handed back below, so the
        // result matches the request the editor made.
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Action and type are joined so that a failed check shows both values at once.
        assertEquals(Intent.ACTION_PICK + " image/*", asked.getAction() + " " + asked.getType());
        // The file is rewritten on every call, so a second pick in the same test replaces the
        // first picture.
        File picture = new File(TestHost.app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(TestHost.jpeg(width, height));
        }
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Presses OK; the saved picture has the view's size (Robolectric's legacy graphics draw no matrix, so no pixels are compared). */
    static void ok(Activity editor, String fileName) throws Exception {
        // The laid-out size of the image view is the size the saved file is expected to have.
        View view = editor.findViewById(R.id.imageresizer_image);
        editor.findViewById(R.id.imageresizer_ok_button).performClick();
        // Polls until the editor finishes, so the file is decoded only after the editor is done
        // with it.
        TestHost.waitFor(editor::isFinishing);
        Bitmap saved = BitmapFactory.decodeFile(photo(fileName).getPath());
        assertEquals(view.getWidth() + "x" + view.getHeight(), saved.getWidth() + "x" + saved.getHeight());
    }

    static File photo(String fileName) {
        // Every saved photo is expected under ".BIG_CALLER_ID/Photos" on external storage, named
        // by the caller of `ok`.
        return new File(Environment.getExternalStorageDirectory(), ".BIG_CALLER_ID/Photos/" + fileName);
    }

    /** The picture fills the 320x422 view, scaled by 2.35 to the 320x470 screen; the controls act on that. */
    @Test
    public void controlsTurnZoomAndDragTheSavedView() throws Exception {
        Activity editor = editor(editorIntent(anna, 1, "None"));
        pick(editor, 200, 200);
        View view = editor.findViewById(R.id.imageresizer_image);
        editor.findViewById(R.id.imageresizer_rotate_button).performClick();
        editor.findViewById(R.id.imageresizer_zoom_in).performClick();
        editor.findViewById(R.id.imageresizer_zoom_out).performClick();
        // Dragging from (100,100) to (130,150) gives the (30, 50) move that the expected points
        // include.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 150, 0));

        // The picture's corner (0,0) and its x axis (1,0): turned 90 degrees about the view's centre,
        // scaled by 2.35 * 1.1 * 0.9, then moved by (30, 50).
        float[] points = { 0, 0, 1, 0 };
        ((ImageView) view).getImageMatrix().mapPoints(points);
        // 2.35 * 1.1 * 0.9 = 2.3265, so after the quarter turn one unit along the picture's x axis
        // moves the mapped point by 2.3265 in y only; the tolerance is 0.01.
        assertArrayEquals(new float[] { 398.89f, 29.34f, 398.89f, 29.34f + 2.3265f }, points, 0.01f);
        ok(editor, anna + "_48 600 100 200.jpeg");
    }

    /** Back from the gallery, Android starts the editor again before the pick arrives; the gallery is asked once. */
    @Test
    public void galleryPictureIsCroppedIntoTheContactsPhoto() throws Exception {
        ActivityController<ImageResizerActivity> controller = Robolectric.buildActivity(ImageResizerActivity.class,
                editorIntent(anna, 1, "None")).setup();
        // Pause, stop and restart mimic returning from the gallery, and the pick is delivered
        // before resume.
        Activity editor = controller.pause().stop().restart().get();
        pick(editor, 300, 200);
        controller.resume();
        // A null here shows the restart and resume did not send a second gallery request.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        ok(editor, anna + "_48 600 100 200.jpeg");
        assertEquals(anna + "_48 600 100 200.jpeg", new Contact(TestHost.app(), anna).getFilename());
    }

    @Test
    public void cancelAndBackStoreNothing() throws Exception {
        // The stored file name before editing, compared at the end to show neither exit changed
        // it.
        String before = new Contact(TestHost.app(), anna).getFilename();
        Activity editor = editor(editorIntent(anna, 1, "None"));
        pick(editor, 300, 200);
        editor.findViewById(R.id.imageresizer_cancel_button).performClick();
        assertTrue(editor.isFinishing());

        // A second editor instance, this time left with the back key instead of the cancel button.
        editor = editor(editorIntent(anna, 1, "None"));
        pick(editor, 300, 200);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        TestHost.waitFor(() -> true);
        assertEquals(before, new Contact(TestHost.app(), anna).getFilename());
        // Neither exit may leave a photo file on storage.
        assertFalse(photo(anna + "_48 600 100 200.jpeg").exists());
    }

    @Test
    public void addressBookPhotoIsCroppedIntoTheContactsPhoto() throws Exception {
        // Piotr gets a 96x96 photo in the address book; his number has no plus sign, so his file
        // name keeps it as written.
        long piotr = ContactsStandIn.addContact(cr, "Piotr", null, null, null, TestHost.jpeg(96, 96), "601 000 111");
        // With "extra_url" set to "contactlist", the editor uses the address-book photo and the
        // null check shows it asked no gallery.
        Activity editor = editor(editorIntent(piotr, 1, "None").putExtra("extra_url", "contactlist"));
        assertNull(shadowOf(editor).getNextStartedActivity());

        ok(editor, piotr + "_601 000 111.jpeg");
        assertEquals(piotr + "_601 000 111.jpeg", new Contact(TestHost.app(), piotr).getFilename());
    }

    /** As the home menu starts it; afterwards the wizard's Google picker stays open. */
    @Test
    public void defaultCallerPhotoOfTheStyle() throws Exception {
        RuntimeExceptionDao<Button, Integer> buttons = CallerViewDataHelper.getHelper(TestHost.app()).getButtonDao();
        // A DEFAULT_CALLER button row for the "Bold" style, whose image name the editor is
        // expected to fill in.
        CallerViewHelper.insertButton(0, 0, 0, 0, "Bold", "com.cyvalor.screencaller", CallerViewHelper.DEFAULT_CALLER, 0, "false", buttons);
        // Id 0 with a style name and the "default" flag selects the style's default caller picture
        // instead of a contact.
        Activity editor = editor(editorIntent(0, 1, "None").putExtra("styleName", "Bold").putExtra("default", true));
        pick(editor, 200, 300);

        ok(editor, "Bold_default.jpeg");
        assertEquals("Bold_default.jpeg", buttons.queryForEq("button_type", CallerViewHelper.DEFAULT_CALLER).get(0).getImageName());
        Intent wizard = new Intent(TestHost.app(), SocialListActivity.class).putExtra("mode", 1).putExtra("extra_social_type", "None");
        // A picker started after the editor closes must not finish by itself.
        assertFalse(Robolectric.buildActivity(SocialListActivity.class, wizard).setup().get().isFinishing());
    }

    @Test
    public void failedDownloadShowsTheErrorAndStoresNoPhoto() throws Exception {
        String before = new Contact(TestHost.app(), anna).getFilename();
        try (TestHost.Server server = new TestHost.Server()) {
            // The server serves nothing at "/gone.jpg", so the download in mode 0 fails.
            Activity editor = editor(editorIntent(anna, 0, "Google").putExtra("extra_url", server.url() + "/gone.jpg"));
            TestHost.waitFor(editor::isFinishing);
            assertEquals(editor.getString(R.string.error_downloading_photo), ShadowToast.getTextOfLatestToast());
            // The failed download must leave the contact's stored name as it was.
            assertEquals(before, new Contact(TestHost.app(), anna).getFilename());
        }
    }
}
