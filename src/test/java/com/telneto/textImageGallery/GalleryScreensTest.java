/*
 * Robolectric tests that walk the screens around the album grid. They cover the permission
 * screen's refuse-then-grant path back to MainActivity, an album tile opening AlbumActivity, and
 * an image opening GalleryPreview on the same list. Each screen is started from the intent the
 * previous one recorded, so every step checks the extras passed along as well as what the screen
 * shows.
 */
package com.telneto.textImageGallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.telneto.textImageGallery.Gallery.AlbumActivity;
import com.telneto.textImageGallery.Gallery.GalleryPreview;
import com.telneto.textImageGallery.Gallery.requestPermissionUI;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The permission screen, an album's images and the preview. */
public class GalleryScreensTest extends GalleryTestBase {

    @Test
    public void withoutPermissionTheUserIsAskedAndGrantingBringsBackTheAlbums() throws Exception {
        scanned("Docs", "bill", "INVOICE", 1_600_000_100L);
        // Without storage permissions, MainActivity finishes at once, and the next activity it
        // started is the permission screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        assertTrue(main.isFinishing());
        requestPermissionUI ask = start(requestPermissionUI.class, shadowOf(main).getNextStartedActivity());

        ask.findViewById(R.id.grantPermission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // A refusal leaves the screen open. Only once the app actually holds both permissions does
        // the same callback finish it, because the screen checks the grant state rather than the
        // results array.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertFalse(ask.isFinishing());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(ask.isFinishing());

        MainActivity again = start(MainActivity.class, shadowOf(ask).getNextStartedActivity());
        waitUntil(() -> gridCount(again, R.id.galleryCategoriesGridView) == 1);
    }

    @Test
    public void anAlbumTileShowsThatAlbumsImagesNewestFirstAndAnImageOpensThePreview() throws Exception {
        twoScannedAlbums();
        MainActivity main = startMain();
        waitUntil(() -> gridCount(main, R.id.galleryCategoriesGridView) == 2);
        ((GridView) main.findViewById(R.id.galleryCategoriesGridView)).performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("Docs", open.getStringExtra("name"));

        AlbumActivity album = start(AlbumActivity.class, open);
        GridView images = album.findViewById(R.id.albumGridView);
        assertEquals(2, images.getAdapter().getCount());
        // Within the album the newest comes first: memo (1_600_000_300) before bill
        // (1_600_000_100), so tapping index 1 asks the preview for bill at position 1.
        assertTrue(MainActivityTest.item(images, 0).get("path").endsWith("memo.png"));
        images.performItemClick(null, 1, 1);
        Intent preview = shadowOf(album).getNextStartedActivity();
        assertEquals(GalleryPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));
    }

    @Test
    public void thePreviewShowsTheTappedImageAndSwipesThroughTheSameList() throws Exception {
        // Three images; tapping index 1 should open the preview on the middle one, which is memo.
        scanned("Docs", "bill", "INVOICE", 1_600_000_100L);
        scanned("Docs", "memo", "MEMO", 1_600_000_200L);
        scanned("Docs", "note", "NOTE", 1_600_000_300L);
        AlbumActivity album = start(AlbumActivity.class, new Intent(app, AlbumActivity.class).putExtra("name", "Docs"));
        ((GridView) album.findViewById(R.id.albumGridView)).performItemClick(null, 1, 1);

        GalleryPreview preview = start(GalleryPreview.class, shadowOf(album).getNextStartedActivity());
        ViewPager pager = preview.findViewById(R.id.galleryPreviewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // With page 1 current, ViewPager's default of one offscreen page on each side keeps pages
        // 0, 1 and 2. So all three children exist, and each must hold a decoded bitmap.
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++)
            assertNotNull(((ImageView) pager.getChildAt(i)).getDrawable());

        // Arrow scrolls move one page at a time: right to 2, then left twice back to 0.
        pager.arrowScroll(android.view.View.FOCUS_RIGHT);
        assertEquals(2, pager.getCurrentItem());
        pager.arrowScroll(android.view.View.FOCUS_LEFT);
        pager.arrowScroll(android.view.View.FOCUS_LEFT);
        assertEquals(0, pager.getCurrentItem());
    }
}
