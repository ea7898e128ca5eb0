/*
 * Robolectric tests of the album selection dialog and of start-up pruning, built on
 * GalleryTestBase's helpers. Device images are written as PNG files with set modification times,
 * and scanned ones are also put in the store. Each test starts MainActivity and waits for the
 * app's serial background tasks. It then reads either the latest dialog's list rows, in the form
 * "Name ( N imgs )", or the store itself.
 */
package com.telneto.textImageGallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Scan.scanImages;
import com.telneto.textImageGallery.Scan.scanInitialImages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The album dialog at first use and from the menu, and the pruning at start. */
public class AlbumDialogTest extends GalleryTestBase {

    /**
     * Six images without text in three albums, Camera 3, Screens 2 and Docs 1, so counts alone set
     * the expected dialog order.
     */
    void deviceAlbums() throws Exception {
        image("Camera", "c1", null, 1_600_000_100L);
        image("Camera", "c2", null, 1_600_000_101L);
        image("Camera", "c3", null, 1_600_000_102L);
        image("Docs", "d1", null, 1_600_000_103L);
        image("Screens", "s1", null, 1_600_000_104L);
        image("Screens", "s2", null, 1_600_000_105L);
    }

    /**
     * Reads rows straight from the dialog's list adapter, so the check covers exactly the text and
     * order the dialog was given.
     */
    static List<Object> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i));
        return items;
    }

    @Test
    public void firstUseListsTheDeviceAlbumsLargestFirstAndStartsTheScanOfTheCheckedOnes() throws Exception {
        deviceAlbums();
        startMain();
        // The dialog's list is filled by serial background work, so that work is drained before
        // the latest dialog is read.
        drainSerialTasks();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Camera ( 3 imgs )", "Screens ( 2 imgs )", "Docs ( 1 imgs )"), items(dialog));

        // With nothing checked, OK only shows a toast: no scan service is started and the dialog
        // stays for another try.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please select at least one", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // Checks rows 0 and 2, which are Camera and Docs in the order above; the scan service
        // should receive just those names in its bundle under ARRAYLIST.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(scanInitialImages.class.getName(), scan.getComponent().getClassName());
        assertEquals(List.of("Camera", "Docs"), scan.getBundleExtra("BUNDLE").getSerializable("ARRAYLIST"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void manyAlbumsWithEqualCountsAreListedLargestFirst() throws Exception {
        // 32 albums with ties; the three with count 3 are Album03, Album19 and Album25, and they
        // are expected first and in that name order.
        int[] counts = {1, 1, 2, 3, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 3, 1, 1, 2, 2, 1, 2};
        for (int album = 0; album < counts.length; album++)
            for (int i = 0; i < counts[album]; i++)
                image(String.format("Album%02d", album), "i" + i, null, 1_600_000_000L);
        startMain();

        List<Object> albums = items((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(32, albums.size());
        assertEquals(List.of("Album03 ( 3 imgs )", "Album19 ( 3 imgs )", "Album25 ( 3 imgs )"), albums.subList(0, 3));
    }

    @Test
    public void theAlbumDialogIsShownAgainAfterARotation() throws Exception {
        deviceAlbums();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();

        // After a configuration change, the dialog fragment must come back holding the same three
        // albums.
        controller.recreate();
        idle();
        List<Fragment> dialogs = controller.get().getSupportFragmentManager().getFragments();
        assertFalse(dialogs.isEmpty());
        // Every fragment present after recreate is taken to be a dialog fragment and must list
        // three rows.
        for (Fragment dialog : dialogs)
            assertEquals(3, items((AlertDialog) ((DialogFragment) dialog).getDialog()).size());
    }

    @Test
    public void addAlbumListsOnlyTheAlbumsNotScannedYetAndWaitsForARunningScan() throws Exception {
        deviceAlbums();
        // Camera is already in the store, so adding albums should offer only Screens and Docs.
        scanned("Camera", "c1", "STOP", 1_600_000_100L);
        MainActivity main = startMain();
        drainSerialTasks();
        // While a scan runs, the add-album action only shows the wait toast and opens no dialog.
        scanImages.isRunning = true;
        menu(main).performIdentifierAction(R.id.addAlbum, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please wait until scan completes"));
        assertNull(ShadowDialog.getLatestDialog());

        scanImages.isRunning = false;
        menu(main).performIdentifierAction(R.id.addAlbum, 0);
        // Runs the pending main-thread work so the newly opened dialog is filled before its rows
        // are read.
        idle();
        assertEquals(List.of("Screens ( 2 imgs )", "Docs ( 1 imgs )"), items((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void startDropsTheStoredImagesWhoseFilesAreGone() throws Exception {
        scanned("Docs", "bill", "INVOICE", 1_600_000_100L);
        scanned("Docs", "memo", "MEMO", 1_600_000_300L);
        scanned("Old", "gone", "GONE", 1_600_000_200L);
        // The files of memo and gone are removed. Pruning should leave only bill, and Old, with no
        // image left, should disappear entirely.
        new File(Environment.getExternalStorageDirectory(), "Docs/memo.png").delete();
        new File(Environment.getExternalStorageDirectory(), "Old/gone.png").delete();
        MainActivity main = startMain();
        drainSerialTasks();

        Map<String, ArrayList<HashMap<String, String>>> stored = DataStoreForGalleryImagesWithTextFound.getInstance(app).getPaths();
        assertEquals(List.of("Docs"), new ArrayList<>(stored.keySet()));
        assertEquals(1, stored.get("Docs").size());
        // Pausing and resuming reloads the album grid, which should then show one tile, Docs, with
        // count 1.
        started.get(0).pause().resume();
        waitUntil(() -> gridCount(main, R.id.galleryCategoriesGridView) == 1
                && "1".equals(MainActivityTest.item(main.findViewById(R.id.galleryCategoriesGridView), 0).get("count")));
    }
}
