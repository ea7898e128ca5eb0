/*
 * Launches MainActivity as a first-time user would and saves each screen it reaches as a PNG.
 * Every subfolder of -Dgallery is copied into external storage as an album. Storage permissions
 * are denied, so the activity opens requestPermissionUI, where the grant is clicked and the
 * results are delivered by hand. The MainActivity that the permission screen then starts is
 * captured, together with any dialog it opens.
 */
package com.telneto.textImageGallery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.telneto.textImageGallery.Gallery.requestPermissionUI;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): launches MainActivity under
 * Robolectric as a new user would, with the folders of -Dgallery=DIR as the device's albums, and
 * saves what each screen shows to target/screens/.
 */
public class StartApp extends GalleryTestBase {

    @Test
    public void start() throws Exception {
        String gallery = System.getProperty("gallery");
        // Without -Dgallery no albums are copied and the app starts on an empty device.
        File[] albums = gallery == null ? new File[0] : new File(gallery).listFiles(File::isDirectory);
        for (File album : albums)
            for (File image : album.listFiles(File::isFile)) {
                File copy = new File(Environment.getExternalStorageDirectory(), album.getName() + "/" + image.getName());
                copy.getParentFile().mkdirs();
                // COPY_ATTRIBUTES keeps the file's modification time, which MediaStoreProvider
                // reports as the image's date.
                Files.copy(image.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = startMain();
        requestPermissionUI ask = start(requestPermissionUI.class, shadowOf(main).getNextStartedActivity());
        save(ask.getWindow().getDecorView(), "1-permission.png");
        ask.findViewById(R.id.grantPermission).performClick();
        String[] permissions = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // Robolectric does not deliver the permission result on its own, so the test calls the
        // callback with both permissions granted.
        ask.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Activity again = start(MainActivity.class, shadowOf(ask).getNextStartedActivity());
        drainSerialTasks();
        save(again.getWindow().getDecorView(), "2-main.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only saved when the relaunched activity has opened a dialog.
        if (dialog != null)
            save(dialog.getWindow().getDecorView(), "3-album-dialog.png");
    }

    static void save(View view, String name) throws Exception {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        File file = new File("target/screens/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
