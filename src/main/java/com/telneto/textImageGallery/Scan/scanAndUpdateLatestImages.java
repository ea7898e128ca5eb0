package com.telneto.textImageGallery.Scan;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Util.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class scanAndUpdateLatestImages  extends scanImages{
    // This class takes care of updating texts in images in the reverse order starting from the latest ones.

    // For every album already in DataStoreForGalleryImagesWithTextFound, the timestamp of its latest scanned image is taken.
    // All the image paths above that timestamp will be updated in the order of latest to the timestamp. Going down till
    // before that timestamp covers all the images which have NOT been updated yet.

    @Override
    String getContentTitle() {
        return "Updating latest images";
    }

    /**
     * Collects one album name per stored entry, read from the first record of each entry's list;
     * an entry with an empty list throws here.
     */
    List<String> getListOfAlbumsWhichAreAlreadyScanned() {
        List<String> albumNames = new ArrayList<>();
        for(  Map.Entry<String, ArrayList<HashMap<String, String>>> instance : DataStoreForGalleryImagesWithTextFound.getInstance(context).getPaths().entrySet()) {
            String  albumname = instance.getValue().get(0).get("album_name");
            albumNames.add(albumname);
        }
        return albumNames;
    }

    @Override
    protected ArrayList<HashMap<String, String>> getPathsOfAllImagesToBeScanned() {
        ArrayList<HashMap<String, String>> allImageParams = new ArrayList<>();
        List<String> albumNames = getListOfAlbumsWhichAreAlreadyScanned();
        for(String album_name : albumNames) {
            // The stored timestamp is the DATE_MODIFIED of the newest image already scanned in
            // this album; only images strictly newer than it are collected.
            String latest_timestamp = getTimestampOfLatestScannedImage(album_name);

            Uri uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri2 = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED};
            // Album names are escaped into the selection text rather than bound as arguments. No
            // sort order is given and two volumes are merged, so the walk below checks every row.
            Cursor cursor1 = getContentResolver().query(uri1, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(album_name), null, null);
            Cursor cursor2 = getContentResolver().query(uri2, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(album_name), null, null);
            // External rows come first, then internal ones.
            Cursor cursor = new MergeCursor(new Cursor[]{cursor1, cursor2});
            Log.e("AlbumActivity","before while cursor");
	    
	    // The walk starts past the last row, so every row is checked and the newer ones collected.
	    cursor.moveToPosition(cursor.getCount());
            while( cursor.moveToPrevious() ){
	    	String time = cursor.getString( cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                
		// Dates are compared as seconds since epoch. For example, with a stored 1600000000 an
		// image at 1600000500 is collected, while one at an equal value is not.
		if( Long.valueOf(time) > Long.valueOf(latest_timestamp) ) {
                    HashMap<String,String> reqparams =  Function.mappingInbox(album_name, path ,time, Function.converToTime(time),null,null);
                    allImageParams.add(reqparams); // only add to allImageParams if the latest image available in ds isnt captured in DataStoreForGalleryImagesWithText
		}
            }
            cursor.close();
        }
        return allImageParams;
    }

    String getTimestampOfLatestScannedImage(String album_name) {

        // Assumes the album has an entry; an album missing from the store gives a
        // NullPointerException here.
        return DataStoreForGalleryImagesWithTextFound.getInstance(context).getPaths().get(album_name).get(0).get("timestamp");
    }

    @Override
    protected void showFinishNotification(String eventText, Context ctx)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Counts images in which text was found, not images updated. It is read on the
                // main thread after the pool has finished, and the grammar changes only for
                // exactly one.
                if( 1 == number_of_images_with_text) {
                    Toast.makeText(context,   number_of_images_with_text + " image updated", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context,   number_of_images_with_text + " images updated", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
