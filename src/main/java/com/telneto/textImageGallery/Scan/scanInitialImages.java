/*
 * Builds the scan list for a first scan from the albums the caller chose, reading every image row
 * of each album from both the external and internal media volumes. Each row becomes an album, path
 * and timestamp map that scanImages sorts and hands to its worker pool.
 */
package com.telneto.textImageGallery.Scan;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telneto.textImageGallery.Util.Function;

import java.util.ArrayList;
import java.util.HashMap;

public final  class scanInitialImages extends scanImages {

    ArrayList<String> allSelectedAlbumsToScan;
    private String TAG = "scanInitialImages";

    @Override
    String getContentTitle() {
        return "Scanning gallery images for text";
    }

    // Collects all images of the albums passed in the intent that started the service
    @Override
    protected ArrayList<HashMap<String, String>> getPathsOfAllImagesToBeScanned() {
        ArrayList<HashMap<String, String>> all_params = new ArrayList<>();
        Uri uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri2 = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED };

        // The album list comes from the intent saved in onStartCommand, read as a serializable
        // "ARRAYLIST" inside the "BUNDLE" extra.
        Intent intent = intentToGetTheSelectedAlbums;
        Bundle args = intent.getBundleExtra("BUNDLE");
        allSelectedAlbumsToScan = (ArrayList<String>) args.getSerializable("ARRAYLIST");
        for (String album : allSelectedAlbumsToScan) {
            String[] selectionArgs = new String[] { album };
            // The album name is bound as a selection argument rather than written into the
            // selection text.
            Cursor cursor1 = getContentResolver().query(uri1, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?" , selectionArgs, null);
            Cursor cursor2 = getContentResolver().query(uri2, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?" ,selectionArgs, null);
            Cursor cursor = new MergeCursor(new Cursor[]{cursor1, cursor2}); // Merge both external and internal storage images in one cursor object
            // Rows are taken in cursor order with no filter, so every image of each selected album
            // is added, external rows first.
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String time = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                HashMap<String,String> reqparams =  Function.mappingInbox(album, path ,time, Function.converToTime(time),null,null);
                all_params.add(reqparams);
            }
            cursor.close();
        }
        return all_params;
    }
}
