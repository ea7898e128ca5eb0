/*
 * Exercises MainActivity's album grid under Robolectric. Each test seeds stored results or a scan
 * queue, starts the activity, and waits for the grid adapter to settle before reading tiles or
 * adapter items. It also drives the SearchView and the options menu. The grid's adapter switches
 * between album rows and matching-image rows, and item reads either kind as a string map. The
 * scan-progress test sets the static scanImages flags before startMain, because its first
 * assertions expect the progress bar to be showing as soon as the activity starts.
 */
package com.telneto.textImageGallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.telneto.textImageGallery.Gallery.GalleryPreview;
import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.Scan.scanImages;
import com.telneto.textImageGallery.Util.Function;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The album grid, its live reload, the search and the menu. */
public class MainActivityTest extends GalleryTestBase {

    /**
     * View id of the album grid, used by every lookup and every gridCount wait.
     */
    static final int GRID = R.id.galleryCategoriesGridView;

    @Test
    public void startShowsOneTilePerAlbumNewestFirstWithCoverNameAndCount() throws Exception {
        twoScannedAlbums();
        MainActivity main = startMain();
        // The grid fills asynchronously, so the test waits for both albums before reading any
        // tile.
        waitUntil(() -> gridCount(main, GRID) == 2);

        GridView grid = main.findViewById(GRID);
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Docs", ((TextView) first.findViewById(R.id.albumName)).getText().toString());
        assertEquals("2 imgs", ((TextView) first.findViewById(R.id.albumCount)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.galleryImage)).getDrawable());
        // The first tile's item path is the newest Docs image, the one its cover is drawn from.
        assertTrue(item(grid, 0).get("path").endsWith("memo.png"));
        assertEquals("Camera", item(grid, 1).get("album_name"));
    }

    @Test
    public void whileAScanRunsTheGridReloadsWithAProgressBarUntilTheScreenIsLeft() throws Exception {
        // Docs already has a result; the four queued Camera paths are what the progress bar counts
        // against.
        scanned("Docs", "bill", "INVOICE", 1_600_000_100L);
        ArrayList<HashMap<String, String>> queue = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            queue.add(Function.mappingInbox("Camera", "/sdcard/Camera/" + i + ".png", "1600000200", "", null, null));
        DSForAllGalleryImagesToBeScannedWithFGService.getInstance(app).storePaths(queue);
        // Set before startMain so the activity starts while a scan appears to be running, one
        // image done.
        scanImages.isRunning = true;
        scanImages.howManyImagesScanned = 1;
        MainActivity main = startMain();
        ProgressBar bar = main.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's maximum is the queue length, four here, and its progress is
        // howManyImagesScanned, one.
        assertEquals(4, bar.getMax());

        scanned("Camera", "sign", "STOP", 1_600_000_200L);
        waitUntil(() -> gridCount(main, GRID) == 2 && bar.getProgress() == 1);
        scanned("Screens", "shot", "SHOT", 1_600_000_300L);
        // Sleeping runs no queued UI-thread work, so the field must still hold two albums. Only
        // the next waitUntil sees the third.
        Thread.sleep(1500);
        assertEquals(2, main.LoadGalleryCategoriesList.size()); // changed on the UI thread only
        waitUntil(() -> gridCount(main, GRID) == 3);

        // Captured before the search opens, so the test can later check that closing the search
        // cancelled this reload.
        AsyncTask<?, ?, ?> reload = main.loadAlbumWhileScanTask;
        SearchView search = (SearchView) menu(main).findItem(R.id.searchAllAlbums).getActionView();
        search.setIconified(false);
        search.setQuery("STOP", false);
        // Lets 1.5 s of reloads pass while a query is shown. The single match for STOP must
        // survive them rather than be replaced by the albums.
        long reloadsRun = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > reloadsRun);
        assertEquals(1, gridCount(main, GRID)); // the search's result, not the albums
        search.setQuery("", false);
        search.setIconified(true);
        // Closing the search cancels the running reload, and the wait below shows that a fresh one
        // restores all three albums.
        assertTrue(reload.isCancelled());
        waitUntil(() -> gridCount(main, GRID) == 3);

        started.remove(0).pause().stop().destroy();
        // Tearing the activity down through its controller hides the bar even though the scan flag
        // is still set.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void searchShowsTheMatchingImagesOfAllAlbumsAndClosingItShowsTheAlbums() throws Exception {
        // "Invoice" matches bill and sign regardless of case, across two albums, and does not
        // match memo.
        scanned("Docs", "bill", "INVOICE total", 1_600_000_100L);
        scanned("Docs", "memo", "Meeting memo", 1_600_000_300L);
        scanned("Camera", "sign", "invoice paid", 1_600_000_200L);
        MainActivity main = startMain();
        waitUntil(() -> gridCount(main, GRID) == 2);
        GridView grid = main.findViewById(GRID);
        SearchView search = (SearchView) menu(main).findItem(R.id.searchAllAlbums).getActionView();
        search.setIconified(false);

        search.setQuery("Invoice", false);
        Set<String> found = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            found.add(new java.io.File(item(grid, i).get("path")).getName());
        assertEquals(Set.of("bill.png", "sign.png"), found);
        // Clicking row 1 opens GalleryPreview at position 1 and saves that row's path in the
        // preview swipe data.
        grid.performItemClick(null, 1, 1);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));
        assertTrue(MiscellaneousSharedPreferences.getGalleryPreviewSwipeData(app).contains(item(grid, 1).get("path")));

        search.setQuery("", false);
        // A non-null count means the rows are album rows again, not search matches.
        waitUntil(() -> gridCount(main, GRID) == 2 && item(grid, 0).get("count") != null);
        main.onBackPressed();
        // Back with the search closed reloads the albums rather than leaving; Docs counts 2
        // images.
        waitUntil(() -> gridCount(main, GRID) == 2 && "2".equals(item(grid, 0).get("count")));
        assertFalse(main.isFinishing());
    }

    @Test
    public void menuSharesTheAppRatesItAndMailsTheDeveloper() throws Exception {
        scanned("Docs", "bill", "INVOICE", 1_600_000_100L);
        MainActivity main = startMain();
        Menu menu = menu(main);

        menu.performIdentifierAction(R.id.action_shareApp, 0);
        // Share and mail are wrapped in chooser intents, so the real intent sits in EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.telneto.textImageGallery"));
        menu.performIdentifierAction(R.id.action_rateApp, 0);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("com.telneto.textImageGallery", rate.getData().getQueryParameter("id"));
        menu.performIdentifierAction(R.id.action_mailDeveloper, 0);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());

        // From here startActivity fails when no activity resolves the intent, so the mail action
        // falls back to its toast.
        shadowOf(app).checkActivities(true);
        menu.performIdentifierAction(R.id.action_mailDeveloper, 0);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The adapter returns Object; album rows and search rows are both HashMap<String, String>,
     * hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    static HashMap<String, String> item(GridView grid, int position) {
        return (HashMap<String, String>) grid.getAdapter().getItem(position);
    }
}
