/*
 * Robolectric base for end-to-end tests of the app. Before each test it starts a new AppServer,
 * puts its URL in the server.url system property, sets GlobalVars' AdvFreq to 1 and clears the
 * reply id. It also registers MediaStoreProvider under the media store authority and collects
 * every uncaught exception. After the test it stops the server and fails if anything was
 * collected. The helpers build on each other: login drives LoginActivity to the main screen,
 * takePhoto supplies a GPS fix and a camera result, and idleUntil polls the main looper while HTTP
 * requests complete in the background.
 */
package com.lantevo.datemypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.lantevo.datemypics.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts a new stub server for each test and drives the app from its launcher, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * A new instance per test, created in startServer.
     */
    AppServer server;
    /** What the app's threads threw and did not catch: on a device, each one a crash. */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new AppServer("ca-app-pub-test/1");
        System.setProperty("server.url", server.url());
        GlobalVars.setAdvFreq(1);
        // Cleared so the first photo in a test is not sent as a reply to a user left over from
        // earlier.
        GlobalVars.setReplyId(null);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // Exceptions thrown on background threads land in crashes instead of only being printed;
        // stopServer turns them into a failure.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
    }

    /**
     * The platform's media store, as far as the app reaches it: it scans the camera's output file
     * (handing back its URI) and answers a picked image's path, always DMP/picked.jpg.
     */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * method and extras are ignored; arg is taken as a file path and returned as a file URI
         * under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Every query returns the same single row, whatever its URI, columns or selection.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {dmp("picked.jpg").getPath()});
            return cursor;
        }
        /**
         * The remaining operations report nothing done: null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void stopServer() {
        // The handler is removed before the assertion, so a failing test does not leave it
        // collecting errors for the next one; crashes.toString() lists every collected throwable
        // in the failure message.
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline: with a 20 ms sleep per round, 20 seconds allows about 1000 checks
        // before fail.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task posted to the main looper so far, including HTTP callbacks;
            // the sleep gives background requests time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static Intent nextStarted(final Activity activity, Class<?> expected) throws Exception {
        // Single-element array so the lambda can store the Intent it finds.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so each call sees only activities
        // started since the previous one.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Logs in from the launcher and opens the main screen that the login starts. */
    MainScreenActivity login() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, as a real launch would.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn).performClick();
        Intent main = nextStarted(login, MainScreenActivity.class);
        // The main screen is built from the Intent the login started, so it gets whatever extras
        // the app put on it.
        return Robolectric.buildActivity(MainScreenActivity.class, main).setup().get();
    }

    /** Takes a photo on the camera page at this position and hands back what the app starts next. */
    static void takePhoto(MainScreenActivity main, double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Supplies the getLastKnownLocation(GPS_PROVIDER) result that
        // CameraFragment.onActivityResult reads.
        shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        main.findViewById(R.id.take_photo_btn).performClick();
        // The camera was started for a result; the plain started list is drained of the same
        // Intent, so a later nextStarted sees only what the app starts after the upload.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(main).getNextStartedActivity();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG goes where EXTRA_OUTPUT points, as a camera app would write it, because
        // onActivityResult reads that file.
        Files.write(new File(output.getPath()).toPath(), jpeg(40, 20, 0));
        // receiveResult finds the request code stored for this Intent, so CameraFragment sees
        // TAKE_PHOTO with RESULT_OK.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** A JPEG of the given size whose EXIF orientation is the given ExifInterface value. */
    static byte[] jpeg(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // With orientation 0 the EXIF block is left untouched, so no orientation tag is set; other
        // values are written after compress.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The same DMP folder under external storage that CameraFragment.getPhotoFile uses, created on
     * demand so tests can write cache files before the app does.
     */
    static File dmp(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DMP");
        dir.mkdirs();
        return new File(dir, name);
    }
}
