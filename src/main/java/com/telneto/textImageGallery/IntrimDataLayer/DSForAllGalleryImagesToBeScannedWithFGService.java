/*
 * Keeps one list of image entries, each a string-to-string map, that is waiting to be scanned. The
 * list lives in memory and is also saved as Gson JSON under a single SharedPreferences key.
 * getInstance builds the singleton and opens the preferences file once. storePaths and clear
 * rewrite the whole saved list. getPaths parses it back. All three lock on the single instance, so
 * their reads and writes do not interleave.
 */
package com.telneto.textImageGallery.IntrimDataLayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class DSForAllGalleryImagesToBeScannedWithFGService {

    /**
     * Created only on the first getInstance call. The static fields below are shared state for
     * that instance.
     */
    private static DSForAllGalleryImagesToBeScannedWithFGService instance = null;

    /**
     * Replaced on every getInstance call, so it holds the most recent caller's context.
     */
    static Context myContext;

    static Gson gson = new Gson();

    /**
     * Bound to the context passed on the first getInstance call and never reopened.
     */
    private static SharedPreferences SPForAllGalleryImagesToBeScannedWithFGService;

    /**
     * In-memory copy of the last list handed to storePaths. clear empties it.
     */
    static ArrayList<HashMap<String, String>> albumList;


    private DSForAllGalleryImagesToBeScannedWithFGService() {
    }

    /**
     * The preferences and the list are set up only on the first call. Later calls just swap
     * myContext and return the same object.
     */
    public static DSForAllGalleryImagesToBeScannedWithFGService getInstance(Context ctxt) {

        if (instance == null) {
            instance = new DSForAllGalleryImagesToBeScannedWithFGService();
            //shared preferences for storing image paths to be scanned
            SPForAllGalleryImagesToBeScannedWithFGService = ctxt.getSharedPreferences(Constants.SHARED_PREF_FOR_GALLERY_IMAGES_TO_BE_SCANNED_WITH_FG_SERVICE, Context.MODE_PRIVATE);
            albumList = new ArrayList();
        }

        myContext = ctxt;
        return instance;
    }

    /**
     * Replaces the in-memory list with the given entries. It then serializes the whole list and
     * commits it under the one key, overwriting any earlier list. Exceptions are only logged, so a
     * caller cannot tell that a write failed.
     */
    public void storePaths(ArrayList<HashMap<String, String>> allImagesToBeScannedPathsAndOtherParams) {
        synchronized (this) {

            String classname = "DSScannedWithFGService";

            try {

                albumList.clear();
                albumList.addAll(allImagesToBeScannedPathsAndOtherParams);
                SPForAllGalleryImagesToBeScannedWithFGService.edit().clear();
                SPForAllGalleryImagesToBeScannedWithFGService.edit().putString(Constants.SHARED_PREF_FOR_GALLERY_IMAGES_TO_BE_SCANNED_WITH_FG_SERVICE, gson.toJson(albumList)).commit();

                Log.e(classname, "Finished Storing all image paths ");

            } catch (IllegalStateException | JsonSyntaxException exception) {
                Log.e(classname, "exception ");
            } catch (Exception e) {
                Log.e(classname, "in exception while storing ");
            }
        }
    }

    /**
     * Each call parses a new list from the stored JSON. If the key was never written, the fallback
     * is the in-memory list's toString; while that list is empty, the fallback is "[]", which
     * parses to an empty list.
     */
    public ArrayList<HashMap<String, String>> getPaths() {

        synchronized (this) {
            ArrayList<HashMap<String, String>> albumsToBeScanned = gson.fromJson(SPForAllGalleryImagesToBeScannedWithFGService.getString(Constants.SHARED_PREF_FOR_GALLERY_IMAGES_TO_BE_SCANNED_WITH_FG_SERVICE, albumList.toString()), (new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType()));
            return albumsToBeScanned;
        }
    }


    /**
     * Writes an empty JSON list rather than removing the key, so a later getPaths returns an empty
     * list.
     */
    public void clear() {
        synchronized (this) {

            String classname = "DSScannedWithFGService";

            try {

                albumList.clear();
                SPForAllGalleryImagesToBeScannedWithFGService.edit().clear();
                SPForAllGalleryImagesToBeScannedWithFGService.edit().putString(Constants.SHARED_PREF_FOR_GALLERY_IMAGES_TO_BE_SCANNED_WITH_FG_SERVICE, gson.toJson(albumList)).commit();

                Log.e(classname, "Finished clearing all image paths ");

            } catch (IllegalStateException | JsonSyntaxException exception) {
                Log.e(classname, "exception ");
            } catch (Exception e) {
                Log.e(classname, "in exception while storing ");
            }
        }
    }

}
