/*
 * Runs off the main thread as an AsyncTask and walks every album in the scan store. For each entry
 * whose file is gone, it collects the album name and path, then hands the whole batch to the store
 * in one deletePaths call. Nothing is written when every file still exists, and the returned
 * string is always empty.
 */
package com.telneto.textImageGallery.Gallery;

import android.content.Context;
import android.os.AsyncTask;

import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Util.PathToDelete;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drops from the store every image whose file no longer exists.
 */
public class removeDeletedImages extends AsyncTask<String, Void, String> {

    Context context;

    public removeDeletedImages(Context context) {
        this.context = context;
    }

    protected String doInBackground(String... args) {
        DataStoreForGalleryImagesWithTextFound store = DataStoreForGalleryImagesWithTextFound.getInstance(context);
        ArrayList<PathToDelete> imagesToBeDeleted = new ArrayList<PathToDelete>();
        for (ArrayList<HashMap<String, String>> album : store.getPaths().values()) {
            for (HashMap<String, String> image : album) {
                if (!new File(image.get("path")).exists()) {
                    PathToDelete pathToDelete = new PathToDelete();
                    pathToDelete.setAlbum_name(image.get("album_name"));
                    pathToDelete.setImagePath(image.get("path"));
                    imagesToBeDeleted.add(pathToDelete);
                }
            }
        }
        // Deleting after both loops keeps the store's lists unchanged while they are being
        // iterated.
        if (!imagesToBeDeleted.isEmpty())
            store.deletePaths(imagesToBeDeleted);
        return "";
    }
}
