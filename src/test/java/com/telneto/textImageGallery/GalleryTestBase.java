package com.telneto.textImageGallery;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Scan.DialogForAlbumSelectionForScan;
import com.telneto.textImageGallery.Scan.scanImages;
import com.telneto.textImageGallery.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh app per test (the app's singletons reset), the device's image
 * store stand-in registered, images with drawn text, and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GalleryTestBase {

    Application app;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpApp() throws IOException {
        // Reflection clears the app's singletons by field name, so each test starts with empty
        // stores. Renaming those fields breaks this.
        ReflectionHelpers.setStaticField(DataStoreForGalleryImagesWithTextFound.class, "instance", null);
        ReflectionHelpers.setStaticField(DSForAllGalleryImagesToBeScannedWithFGService.class, "instance", null);
        ReflectionHelpers.setStaticField(DialogForAlbumSelectionForScan.class, "obj", null);
        // Tests set this to true or false to act as a running or finished scan.
        scanImages.isRunning = null;
        scanImages.howManyImagesScanned = 0;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under the "media" authority, so the app's media queries reach the test
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Robolectric's native runtime sets up its JNI constants on first use; two scan threads
        // doing that at once can crash the JVM, so one decode on the main thread does it first.
        File warmUp = new File(app.getCacheDir(), "warm-up.png");
        try (FileOutputStream out = new FileOutputStream(warmUp)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(warmUp.getPath());
    }

    /**
     * Pausing stops MainActivity's live reload loop, which otherwise runs on. The serial tasks are
     * waited for because a media query after the test's end would make Robolectric give the next
     * test this test's external storage folder.
     */
    @After
    public void closeActivities() {
        // Every activity a test started is closed, including ones built outside start().
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        drainSerialTasks();
        // This is reset again in case a task from this test set it.
        scanImages.isRunning = null;
    }

    <T extends android.app.Activity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start and resume. idle then runs the work they posted to the main
        // thread.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** An image in the device's gallery: a folder per album, text drawn large, or none. */
    File image(String album, String name, String text, long seconds) throws IOException {
        // A 900 x 300 white image. A null text leaves it blank.
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (text != null) {
            Paint paint = new Paint();
            paint.setTextSize(90);
            paint.setAntiAlias(true);
            canvas.drawText(text, 30, 180, paint);
        }
        File file = new File(Environment.getExternalStorageDirectory(), album + "/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modified time is set in ms, e.g. 1_600_000_100 s becomes 1_600_000_100_000 ms.
        file.setLastModified(seconds * 1000);
        return file;
    }

    /** An image as a finished scan leaves it in the store. */
    void scanned(String album, String name, String words, long seconds) throws IOException {
        String path = image(album, name, words, seconds).getPath();
        // The timestamp is stored as a seconds string, the form MapComparator parses.
        DataStoreForGalleryImagesWithTextFound.getInstance(app).storePaths(album, path, String.valueOf(seconds), words);
    }

    /** Docs: bill (oldest) and memo (newest of all); Camera: sign. */
    void twoScannedAlbums() throws IOException {
        scanned("Docs", "bill", "INVOICE", 1_600_000_100L);
        scanned("Docs", "memo", "MEMO", 1_600_000_300L);
        scanned("Camera", "sign", "STOP", 1_600_000_200L);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread while the app's background threads work, up to a minute. */
    static void waitUntil(BooleanSupplier done) {
        // 1200 rounds of 50 ms give up to 60 s. The assert after the loop fails the test on
        // timeout.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
        // One more idle delivers what the last round posted.
        idle();
    }

    /** Waits for the tasks that the app runs one after another (AsyncTask.execute). */
    static void drainSerialTasks() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // every task queued before it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitUntil(() -> done.getCount() == 0);
    }

    static int gridCount(android.app.Activity activity, int id) {
        GridView grid = activity.findViewById(id);
        // Gives -1 while no adapter is set, apart from an empty grid's 0.
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /** The action bar's menu, as MainActivity filled it. */
    static android.view.Menu menu(MainActivity activity) {
        // The activity's action bar toolbar sits under appcompat's action_bar id.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /** Runs the scan service that the app started last, as the host would, until it finishes. */
    <T extends Service> T runScan(Class<T> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Started with flags 0 and startId 1, as a first start.
        T running = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        // Waits until the service has stopped itself and the scanned counter is back to 0.
        waitUntil(() -> shadowOf(running).isStoppedBySelf() && scanImages.howManyImagesScanned == 0);
        return running;
    }
}
