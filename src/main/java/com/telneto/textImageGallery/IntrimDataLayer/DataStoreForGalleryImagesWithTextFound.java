/*
 * Records, per album name, the images in which text was found. Each image is an entry map built by
 * Function.mappingInbox from the album, path, timestamp, converted time and recognised text. The
 * whole album-to-list map is kept as one Gson JSON string in SharedPreferences. Every store or
 * delete re-reads that string, changes the parsed map and writes it all back. The methods lock on
 * the singleton, so these read-modify-write cycles do not overlap.
 */
package com.telneto.textImageGallery.IntrimDataLayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.text.TextBlock;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telneto.textImageGallery.Util.Function;
import com.telneto.textImageGallery.Util.MapComparator;
import com.telneto.textImageGallery.Util.PathToDelete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class DataStoreForGalleryImagesWithTextFound {


    /*____________Shared Preference for SCANNED images codes starts here________*/
    private static DataStoreForGalleryImagesWithTextFound instance = null;

    /**
     * Opened once from the first context given to getInstance.
     */
    private static SharedPreferences SPForImagePathsWithTextSuccessfullyFound;

    static Context myContext;

    static Gson gson = new Gson();

    /**
     * Scratch copy of the stored map. It is overwritten from preferences at the start of every
     * store and delete.
     */
    static HashMap<String, ArrayList<HashMap<String, String>>> allDataOfImagesWithText;


    private DataStoreForGalleryImagesWithTextFound() {
    }

    /**
     * Only the first call creates the instance, opens the preferences and makes an empty map.
     * Later calls only replace myContext.
     */
    public static DataStoreForGalleryImagesWithTextFound getInstance(Context ctxt) {

        if (instance == null) {
            instance = new DataStoreForGalleryImagesWithTextFound();
            Log.e("DSGalImgsWithTextFound", " instance is null ");
            //shared preferences for storing image paths with text found
            SPForImagePathsWithTextSuccessfullyFound = ctxt.getSharedPreferences(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, Context.MODE_PRIVATE);
            allDataOfImagesWithText = new HashMap();
        }
        myContext = ctxt;
        return instance;
    }

    /**
     * Opens the same preferences file through the latest context rather than the cached one.
     */
    public SharedPreferences getSharedPreferencesForImagePaths() {
        return myContext.getSharedPreferences(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, Context.MODE_PRIVATE);
    }

    /**
     * Joins the text of every block, in the SparseArray's ascending key order, with no separator.
     * For example, blocks "AB" and "CD" become "ABCD", and an empty array gives "". It then stores
     * that string through the String overload. The call re-enters the same lock, which Java
     * allows.
     */
    public void storePaths(String album_name, String path, String timestamp, SparseArray<TextBlock> imagePathTextData) {

        synchronized (this) {

            String text = "";

            for (int i = 0; i < imagePathTextData.size(); i++) {
                int key = imagePathTextData.keyAt(i);
                // get the object by the key.
                TextBlock obj = imagePathTextData.get(key);
                text += obj.getValue();
            }

            storePaths(album_name, path, timestamp, text);
        }
    }

    /**
     * If the key is absent, the fallback is the cached map's toString; for an empty map that is
     * "{}", which parses to an empty map. No check is made for an existing entry with the same
     * path, so storing one image twice keeps two entries.
     */
    public synchronized void storePaths(String album_name, String path, String timestamp, String text) {

        String classname = "DSGalImgsWithTextFound";
        try {

            // get stored hashmap
            allDataOfImagesWithText = gson.fromJson(SPForImagePathsWithTextSuccessfullyFound.getString(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, allDataOfImagesWithText.toString()), (new TypeToken<HashMap<String, ArrayList<HashMap<String, String>>>>() {
            }.getType()));

            ArrayList<HashMap<String, String>> allImagesOfThisKey = new ArrayList();
            if (allDataOfImagesWithText == null)
                Log.e("DSGalImgsWithTextFound", "its null 1");
            // The first image of an album starts a one-entry list. Otherwise the stored entries
            // are copied, the new one is appended, and the list is re-sorted with MapComparator on
            // the "timestamp" field.
            if (allDataOfImagesWithText.get(album_name) == null) {
                allImagesOfThisKey.add(Function.mappingInbox(album_name, path, timestamp, Function.converToTime(timestamp), null, text));
            } else {
                allImagesOfThisKey.addAll(allDataOfImagesWithText.get(album_name));
                allImagesOfThisKey.add(Function.mappingInbox(album_name, path, timestamp, Function.converToTime(timestamp), null, text));
                // Sort the images in descending order according to timestamp
                Collections.sort(allImagesOfThisKey, new MapComparator("timestamp", "dsc"));
            }
            // Replaces that album's list in the parsed map, which is then written back whole.
            allDataOfImagesWithText.put(album_name, allImagesOfThisKey);

            SPForImagePathsWithTextSuccessfullyFound.edit().clear();
            SPForImagePathsWithTextSuccessfullyFound.edit().putString(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, gson.toJson(allDataOfImagesWithText)).commit();
        } catch (IllegalStateException | JsonSyntaxException exception) {
            Log.e(classname, "exception ");

        } catch (Exception e) {
            Log.e(classname, "in exception while storing ");
        }
    }

    /**
     * For each request, walks the named album's list and removes only the first entry with any
     * field equal to the image path. An album whose list becomes empty is dropped from the map. If
     * an album name is missing from the map, get returns null and the loop throws. The exception
     * is only logged and nothing from the batch is written back.
     */
    public synchronized void deletePaths(ArrayList<PathToDelete> imagesToBeDeleted) {

        String classname = "DSGalImgsWithTextFound";

        try {
            allDataOfImagesWithText = gson.fromJson(SPForImagePathsWithTextSuccessfullyFound.getString(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, allDataOfImagesWithText.toString()), (new TypeToken<HashMap<String, ArrayList<HashMap<String, String>>>>() {
            }.getType()));

            String key, value;
            for (PathToDelete pt : imagesToBeDeleted) {

                key = pt.getAlbum_name();
                value = pt.getImagePath();

                for (Iterator<HashMap<String, String>> iterator = allDataOfImagesWithText.get(key).iterator(); iterator.hasNext(); ) {
                    HashMap<String, String> next_map = iterator.next();
                    if (next_map.containsValue(value)) {
                        iterator.remove();
                        // Dropping empty albums keeps every stored list non-empty, which readers
                        // that take element 0 of a list depend on.
                        if (allDataOfImagesWithText.get(key).size() == 0) {
                            allDataOfImagesWithText.remove(key);
                        }
                        break;
                    }
                }
            }

            SPForImagePathsWithTextSuccessfullyFound.edit().clear();
            SPForImagePathsWithTextSuccessfullyFound.edit().putString(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, gson.toJson(allDataOfImagesWithText)).commit();

        } catch (IllegalStateException | JsonSyntaxException exception) {
            Log.e(classname, "exception ");
        } catch (Exception e) {
            Log.e(classname, "in exception while storing ");
        }
    }


    /**
     * Parses a new map from preferences on every call, keyed by album name. Changing the result
     * does not change what is stored.
     */
    public HashMap<String, ArrayList<HashMap<String, String>>> getPaths() {

        synchronized (this) {

            return gson.fromJson(SPForImagePathsWithTextSuccessfullyFound.getString(Constants.SHARED_PREF_TEXT_FOUND_IMAGE_PATHS, allDataOfImagesWithText.toString()), (new TypeToken<HashMap<String, ArrayList<HashMap<String, String>>>>() {
            }.getType()));
        }
    }


/*____________Shared Preferences for SCANNED images with text found code ends here_________*/

}
