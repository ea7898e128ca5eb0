/*
 * Runs each scan service end to end and checks what DataStoreForGalleryImagesWithTextFound holds
 * afterwards. Tests create image files or stored results and start MainActivity. They then start a
 * scan through the album dialog, the update menu item, or a queue left in
 * DSForAllGalleryImagesToBeScannedWithFGService, and runScan carries it out. For a resumed scan,
 * the queue and the lastScannedImageTimeStamp preference together decide which entries are scanned
 * again. One test stores into and prunes from the result store on two threads at once. Another
 * starts scanInitialImages directly, as a system restart would, and expects it to hand over.
 */
package com.telneto.textImageGallery;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Scan.DialogForAlbumSelectionForScan;
import com.telneto.textImageGallery.Scan.ScanRemainingImages;
import com.telneto.textImageGallery.Scan.scanAndUpdateLatestImages;
import com.telneto.textImageGallery.Scan.scanImages;
import com.telneto.textImageGallery.Scan.scanInitialImages;
import com.telneto.textImageGallery.Util.Function;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;
import com.telneto.textImageGallery.Util.PathToDelete;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The scans, from the album dialog, the menu and a resumed queue. */
public class ScanTest extends GalleryTestBase {

    @Test
    public void scanFromTheAlbumDialogStoresTheImagesWithText() throws Exception {
        image("Docs", "bill", "INVOICE TOTAL", 1_600_000_100L);
        // An image with no text gives no result, so only bill is expected in Docs.
        image("Docs", "blank", null, 1_600_000_200L);
        image("Camera", "cat", "HELLO CAT", 1_600_000_300L);
        startMain();
        AlertDialog dialog = (AlertDialog) DialogForAlbumSelectionForScan.getInstance(app, true).getDialog();
        ListView albums = dialog.getListView();
        // Row 0 selects Docs; Camera is left out, so its cat image must not be stored.
        albums.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        scanInitialImages service = runScan(scanInitialImages.class);

        Map<String, ArrayList<HashMap<String, String>>> stored = DataStoreForGalleryImagesWithTextFound.getInstance(app).getPaths();
        assertEquals(1, stored.size());
        assertEquals(1, stored.get("Docs").size());
        assertEquals("INVOICE TOTAL", stored.get("Docs").get(0).get("words"));
        // A finished scan leaves no queue behind for ScanRemainingImages to resume.
        assertTrue(DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).getPaths().isEmpty());
        // The scan ran in the foreground as notification 100, stopped it, and posted notification
        // 1, which opens MainActivity.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        Notification finished = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(MainActivity.class.getName(), shadowOf(finished.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updateLatestImagesScansOnlyTheImagesNewerThanTheAlbumsNewestStoredOne() throws Exception {
        scanned("Docs", "memo", "OLD MEMO", 1_600_000_100L);
        image("Docs", "older", "OLDER PAGE", 1_600_000_050L);
        image("Docs", "receipt", "NEW RECEIPT", 1_600_000_200L);
        image("Docs", "ticket", "NEW TICKET", 1_600_000_300L);
        // The newest stored Docs time is 1_600_000_100, so older (…050) is skipped and receipt,
        // ticket and agenda (200, 300, 400) are scanned, three in all.
        image("Docs", "agenda", "NEW AGENDA", 1_600_000_400L); // listed first, though newest
        MainActivity main = startMain();
        // While a scan runs, the update item only shows a toast and starts no service.
        scanImages.isRunning = true;
        menu(main).performIdentifierAction(R.id.updateAllAlbums, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please wait until scan completes"));
        assertNull(shadowOf(app).getNextStartedService());

        scanImages.isRunning = false;
        menu(main).performIdentifierAction(R.id.updateAllAlbums, 0);
        runScan(scanAndUpdateLatestImages.class);

        assertEquals("3 images updated", ShadowToast.getTextOfLatestToast());
        ArrayList<HashMap<String, String>> docs = DataStoreForGalleryImagesWithTextFound.getInstance(app).getPaths().get("Docs");
        assertEquals(4, docs.size());
        // Stored rows are newest first: agenda (400), ticket (300) and receipt (200) come before
        // the old memo (100).
        assertEquals("NEW AGENDA", docs.get(0).get("words"));
        assertEquals("NEW TICKET", docs.get(1).get("words"));
        assertEquals("NEW RECEIPT", docs.get(2).get("words"));
        assertEquals("OLD MEMO", docs.get(3).get("words"));
    }

    @Test
    public void aQueueLeftByAnInterruptedScanIsScannedOnAtStart() throws Exception {
        scanned("Docs", "third", "THIRD PAGE", 1_600_000_300L);
        ArrayList<HashMap<String, String>> queue = new ArrayList<>();
        // The queue runs newest first, and third is already stored with its time saved as the last
        // one scanned. The resume should therefore add only second and first, giving 3 rows rather
        // than 4.
        queue.add(queued("Docs", "third", "THIRD PAGE", 1_600_000_300L));
        queue.add(queued("Docs", "second", "SECOND PAGE", 1_600_000_200L));
        queue.add(queued("Docs", "first", "FIRST PAGE", 1_600_000_100L));
        DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).storePaths(queue);
        MiscellaneousSharedPreferences.setlastScannedImageTimeStamp(app, "1600000300");

        startMain();
        runScan(ScanRemainingImages.class);

        ArrayList<HashMap<String, String>> docs = DataStoreForGalleryImagesWithTextFound.getInstance(app).getPaths().get("Docs");
        assertEquals(3, docs.size());
        assertEquals("SECOND PAGE", docs.get(1).get("words"));
        assertEquals("FIRST PAGE", docs.get(2).get("words"));
        assertTrue(DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).getPaths().isEmpty());
    }

    @Test
    public void aQueueLeftBeforeAnyImageWasScannedIsScannedWhole() throws Exception {
        scanned("Camera", "sign", "STOP", 1_600_000_050L);
        // 1600000050 belongs to none of the queued entries, so both Docs entries are scanned and
        // none are skipped.
        MiscellaneousSharedPreferences.setlastScannedImageTimeStamp(app, "1600000050"); // an earlier scan's
        ArrayList<HashMap<String, String>> queue = new ArrayList<>();
        queue.add(queued("Docs", "second", "SECOND PAGE", 1_600_000_200L));
        queue.add(queued("Docs", "first", "FIRST PAGE", 1_600_000_100L));
        DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).storePaths(queue);

        startMain();
        runScan(ScanRemainingImages.class);

        assertEquals(2, DataStoreForGalleryImagesWithTextFound.getInstance(app).getPaths().get("Docs").size());
    }

    @Test
    public void imagesStoredWhileDeletedOnesArePrunedAreAllKept() throws Exception {
        // Forty Old rows are pruned one at a time on a second thread while forty Docs rows are
        // stored on this one. The assertions require that Old ends up empty and removed, and that
        // no Docs row is lost in the interleaving.
        DataStoreForGalleryImagesWithTextFound store = DataStoreForGalleryImagesWithTextFound.getInstance(app);
        ArrayList<PathToDelete> gone = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            store.storePaths("Old", "/gone/" + i + ".png", String.valueOf(1_600_000_000L + i), "GONE");
            PathToDelete path = new PathToDelete();
            path.setAlbum_name("Old");
            path.setImagePath("/gone/" + i + ".png");
            gone.add(path);
        }
        Thread prune = new Thread(() -> gone.forEach(path -> store.deletePaths(new ArrayList<>(List.of(path)))));
        prune.start();
        for (int i = 0; i < 40; i++)
            store.storePaths("Docs", "/docs/" + i + ".png", String.valueOf(1_600_000_100L + i), "TEXT");
        prune.join();

        Map<String, ArrayList<HashMap<String, String>>> stored = store.getPaths();
        assertEquals(Set.of("Docs"), stored.keySet());
        assertEquals(40, stored.get("Docs").size());
    }

    @Test
    public void aScanRestartedByTheSystemHandsOverToScanRemainingImages() throws Exception {
        ArrayList<HashMap<String, String>> queue = new ArrayList<>();
        queue.add(queued("Docs", "first", "FIRST PAGE", 1_600_000_100L));
        DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).storePaths(queue);
        MiscellaneousSharedPreferences.setlastScannedImageTimeStamp(app, "1600000200");

        // The service is started directly with startCommand, not through MainActivity or the
        // dialog. It must stop itself, release its wake lock, start ScanRemainingImages and leave
        // the one queued entry for it.
        scanInitialImages restarted = Robolectric.buildService(scanInitialImages.class).create().startCommand(0, 1).get();

        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ScanRemainingImages.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).getPaths().size());
    }

    /**
     * Creates the image file and builds its queue row, passing the seconds both raw and through
     * converToTime.
     */
    HashMap<String, String> queued(String album, String name, String text, long seconds) throws Exception {
        String path = image(album, name, text, seconds).getPath();
        return Function.mappingInbox(album, path, String.valueOf(seconds), Function.converToTime(String.valueOf(seconds)), null, null);
    }
}
