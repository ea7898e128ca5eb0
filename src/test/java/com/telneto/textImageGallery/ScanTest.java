package com.telneto.textImageGallery;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Scan.DialogForAlbumSelectionForScan;
import com.telneto.textImageGallery.Scan.scanInitialImages;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 7 and 8: the scans, from the album dialog, the menu and a resumed queue. */
public class ScanTest extends GalleryTestBase {

    @Test
    public void scanFromTheAlbumDialogStoresTheImagesWithText() throws Exception {
        image("Docs", "bill", "INVOICE TOTAL", 1_600_000_100L);
        image("Docs", "blank", null, 1_600_000_200L);
        image("Camera", "cat", "HELLO CAT", 1_600_000_300L);
        startMain();
        AlertDialog dialog = (AlertDialog) DialogForAlbumSelectionForScan.getInstance(app, true).getDialog();
        ListView albums = dialog.getListView();
        albums.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        scanInitialImages service = runScan(scanInitialImages.class);

        Map<String, ArrayList<HashMap<String, String>>> stored = DataStoreForGalleryImagesWithTextFound.getInstance(app).getPaths();
        assertEquals(1, stored.size());
        assertEquals(1, stored.get("Docs").size());
        assertEquals("INVOICE TOTAL", stored.get("Docs").get(0).get("words"));
        assertTrue(DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).getPaths().isEmpty());
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        Notification finished = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(MainActivity.class.getName(), shadowOf(finished.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
