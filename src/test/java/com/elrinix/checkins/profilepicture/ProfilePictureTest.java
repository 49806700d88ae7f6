package com.elrinix.checkins.profilepicture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.elrinix.checkins.CheckInsActivity;
import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    /**
     * The upload call begins with this text and ends with "');", and the image's Base64 sits
     * between the two.
     */
    private static final String UPLOAD_PREFIX = "checkInsImageWasUploaded('data:image/png;base64,";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<CheckInsActivity> station;

    @Before
    public void setUp() {
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();
    }

    @After
    public void tearDown() {
        TestSupport.close(station, service);
    }

    /** The gallery app's provider: hands the picked picture out under a content:// URI. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets this
         * field before the activity result is delivered.
         */
        static File picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores the URI and the mode, and always serves the same file read-only. Any URI
            // under the provider's authority, such as .../images/7, therefore opens the picked
            // PNG.
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Registers a fake activity with the shadow package manager so the given intent resolves.
     * Without it, the app finds no handler and shows its toast.
     */
    private static void installApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.pictures";
        info.activityInfo.name = "com.example.pictures.PictureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Asks for an avatar as the page does and picks the source dialog's item. */
    private void pickSource(int item) {
        WebView webView = station.get().findViewById(R.id.check_ins_webview);
        // A true return means the app handles the getAvatar URL itself instead of the web view
        // loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "checkins://getAvatar"));
        // Lets the fragment transaction run so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) station.get().getSupportFragmentManager()
                .findFragmentByTag(ProfilePictureSourceSelectionDialogFragment.TAG);
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(item);
        // Runs the work the item click posted, such as starting the picker or camera intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 3x2 PNG, white but for one red pixel at (2, 1). */
    private static void writePng(File file) throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        int white = 0xFFFFFFFF;
        // With offset 0 and a scan size of 3, pixel (x, y) is read from index y*3+x. Pixel (2, 1)
        // is therefore index 5, the only red entry.
        image.setRGB(0, 0, 3, 2, new int[]{white, white, white, white, white, 0xFFFF0000}, 0, 3);
        assertTrue(ImageIO.write(image, "png", file));
    }

    /** Waits for the upload call and checks that it carries the image writePng made. */
    private void assertUploadedThePng() throws Exception {
        WebView webView = station.get().findViewById(R.id.check_ins_webview);
        // String.valueOf turns a null, before any script has run, into "null", which never matches
        // the prefix.
        TestSupport.waitUntil("image upload", () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(UPLOAD_PREFIX));
        String call = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(call, call.endsWith("');"));
        // The substring drops the prefix and the 3-character "');" tail. What remains is
        // URL-decoded before Base64 decoding, matching how the call encodes the image.
        String base64 = URLDecoder.decode(call.substring(UPLOAD_PREFIX.length(), call.length() - 3), "UTF-8");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // Checking single pixels, not only the size, shows the image's content arrived unchanged.
        assertEquals(0xFFFF0000, image.getRGB(2, 1));
        assertEquals(0xFFFFFFFF, image.getRGB(0, 0));
    }

    @Test
    public void galleryPickOfAnImageReachesThePageAsPng() throws Exception {
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        pickSource(1);

        ShadowActivity.IntentForResult started = shadowOf(station.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // The gallery is started with request code 1; the result must come back under the same
        // request.
        assertEquals(1, started.requestCode);
        GalleryProvider.picked = folder.newFile("picked.png");
        writePng(GalleryProvider.picked);
        Robolectric.setupContentProvider(GalleryProvider.class, "com.example.pictures");
        shadowOf(station.get()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.pictures/images/7")));

        assertUploadedThePng();
    }

    @Test
    public void cameraTakesThePhotoIntoAFileProviderUriAndItReachesThePage() throws Exception {
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // As on a device: the public Pictures folder exists inside external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The directory is created so the photo can be written into it later, as a camera app
        // would.
        pictures.mkdirs();
        pickSource(0);

        ShadowActivity.IntentForResult started = shadowOf(station.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera is told where to write the photo through EXTRA_OUTPUT, as a FileProvider
        // content URI.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.elrinix.checkins.fileprovider", output.getAuthority());
        // The camera app writes the photo where the URI's root (file_paths.xml) points.
        assertEquals("pictures", output.getPathSegments().get(0));
        // The photo is written under the Pictures folder with the URI's last segment as its name,
        // which is where the app later reads it.
        writePng(new File(pictures, output.getLastPathSegment()));
        // A null result intent is passed, because a camera that writes to EXTRA_OUTPUT returns no
        // data.
        shadowOf(station.get()).receiveResult(started.intent, Activity.RESULT_OK, null);

        assertUploadedThePng();
    }

    @Test
    public void noCameraAppOrAnUnreadableImageShowsItsToast() {
        // No handler is registered for ACTION_IMAGE_CAPTURE yet, so the toast shows and nothing is
        // started.
        pickSource(0);
        assertEquals(app.getString(R.string.no_picture_activity_found_to_handle_intent_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(station.get()).getNextStartedActivityForResult());

        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        pickSource(1);
        Intent unreadable = new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "missing.png")));
        shadowOf(station.get()).receiveResult(shadowOf(station.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, unreadable);
        // Awaited rather than asserted at once, since the error toast only appears after the image
        // is processed.
        TestSupport.waitUntil("error toast", () -> app.getString(R.string.error_processing_photo_text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
