/*
 * A dialog that lets the user pick gallery albums to scan for text. It lists albums from
 * MediaStore that are not yet in the text-found store, each with its image count, largest albums
 * first. Pressing START starts the scanInitialImages service with the chosen album names.
 * getInstance keeps one static instance whose album list is queried once, when it is created. A
 * static flag set on each getInstance call decides whether the dialog can be cancelled.
 */
package com.telneto.textImageGallery.Scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogForAlbumSelectionForScan extends DialogFragment {


    private String classname = "DialogForAlbumSelectionForScan";
    /**
     * Shared across calls, so the MediaStore queries run only once per process through
     * getInstance.
     */
    private static DialogForAlbumSelectionForScan obj = null;
    /**
     * Static and overwritten by every getInstance call, so the most recent caller decides
     * cancelability.
     */
    static boolean isItForInitialScan;

    Context context;
    /**
     * Its order must match the displayed items, because the checkbox listener turns the clicked
     * index straight into an entry of this list.
     */
    List<pair_to_hold_album_details> allAlbumDetails;
    /**
     * Album names currently checked. It is reset each time the dialog is created.
     */
    private List<String> selectedAlbums;
    AlertDialog dialog;

    /**
     * Keeps the caller's context so the albums can be queried before the fragment is attached.
     */
    private DialogForAlbumSelectionForScan(Context ctxt) {
        context = ctxt;
    }

    /**
     * Used by the framework to re-create a shown dialog, e.g. after a rotation; that instance
     * counts the albums when its dialog is built.
     */
    public DialogForAlbumSelectionForScan() {
    }

    public static DialogForAlbumSelectionForScan getInstance(Context ctxt, boolean isInitialScan_or_newAlbumsScan) {
        if (obj == null) {
            obj = new DialogForAlbumSelectionForScan(ctxt);
            obj.getAndSortAlbumDetails();
        }

        // Set even when the cached instance is reused.
        isItForInitialScan = isInitialScan_or_newAlbumsScan;
        return obj;
    }

    /**
     * For an initial scan, the back key and outside touches cannot dismiss the dialog, so START is
     * the only way out.
     */
    void disableBackButtonForInitialScan() {
        if (isItForInitialScan) {
            setCancelable(false);
        } else {
            setCancelable(true);
        }

    }

    /**
     * Merges external and internal image rows that have a file path. For each distinct non-null
     * bucket name, it runs a second merged query to count that bucket's images. For example, rows
     * in Camera, Camera and Screenshots cause two count queries, one per album. Buckets with a
     * count of zero are left out.
     */
    List<pair_to_hold_album_details> getAllAlbumNamesAndCorrespondingImageCounts() {
        Log.e(classname, "getAllAlbumNamesAndCorrespondingImageCounts");
        List<pair_to_hold_album_details> albumNamesAndCounts = new ArrayList<pair_to_hold_album_details>();
        Uri uriForExternalImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uriForInternalImages = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
        };
        String selection = MediaStore.MediaColumns.DATA + " IS NOT NULL";

        Cursor cursorForExternalImages = context.getContentResolver().query(uriForExternalImages, projection, selection, null, null);
        Cursor cursorForInternalImages = context.getContentResolver().query(uriForInternalImages, projection, selection, null, null);

        // Walks the external rows first, then the internal ones.
        Cursor cursorForAlbumNames = new MergeCursor(new Cursor[]{cursorForExternalImages, cursorForInternalImages});
        Log.e("Vision", "cursorForAlbumNames.getCount(); = " + cursorForAlbumNames.getCount());
        ArrayList<String> albumNames = new ArrayList<String>();
        while (cursorForAlbumNames.moveToNext()) {
            String albumName = cursorForAlbumNames.getString(cursorForAlbumNames.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));                  // album file names
            if (albumName == null) {
                Log.e("Vision", "Null album. returning.");
                continue;
            } else {
                // Linear lookup that keeps only the first row of each album.
                if (albumNames.contains(albumName)) {
                    continue;
                } else {
                    albumNames.add(albumName);
                }
            }
            Log.e("Vision", "album name = " + albumName);

            Uri uriForExternalImagesInThisAlbumName = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uriForInternalImagesInThisAlbumName = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

            String[] projectionForImagesInThisAlbum = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_MODIFIED
            };

            // Unlike the outer query, this has no DATA IS NOT NULL filter, so the count covers
            // every row in the bucket.
            String selectionForImagesInThisAlbum = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";

            String[] selectionArgsForImagesInThisAlbum = new String[]{albumName};

            Cursor cursorForExternalImagesInThisAlbumName = context.getContentResolver().query(uriForExternalImagesInThisAlbumName, projectionForImagesInThisAlbum, selectionForImagesInThisAlbum, selectionArgsForImagesInThisAlbum, null);
            Cursor cursorForInternalImagesInThisAlbumName = context.getContentResolver().query(uriForInternalImagesInThisAlbumName, projectionForImagesInThisAlbum, selectionForImagesInThisAlbum, selectionArgsForImagesInThisAlbum, null);

            Cursor cursorForAlbumName = new MergeCursor(new Cursor[]{cursorForExternalImagesInThisAlbumName, cursorForInternalImagesInThisAlbumName});

            Log.e("Vision", "Number of images in column " + albumName + " is " + cursorForAlbumName.getCount());
            int noOfImagesInThisAlbum = cursorForAlbumName.getCount();
            // The per-album cursor is closed on both paths, here and after the entry is added.
            if (noOfImagesInThisAlbum == 0) {
                cursorForAlbumName.close();
                continue;
            }

            pair_to_hold_album_details p = new pair_to_hold_album_details();
            p.album_name = albumName;
            p.no_of_images = noOfImagesInThisAlbum;
            albumNamesAndCounts.add(p);

            //Close cursor here.
            cursorForAlbumName.close();
        }
        //Close the cursorForAlbumNames here.
        cursorForAlbumNames.close();

        return albumNamesAndCounts;
    }

    /**
     * Both steps must run together: building the list and then sorting it into the order later
     * shown in the dialog.
     */
    public void getAndSortAlbumDetails() {
        allAlbumDetails = getAllAlbumNamesAndCorrespondingImageCounts();
        sortTheAlbumDetailsAccordingToTheNumberOfImages(allAlbumDetails);
    }

    /**
     * Larger counts come first; for example, counts 3, 10 and 7 become 10, 7 and 3.
     * Collections.sort is stable, so albums with equal counts keep their query order.
     */
    void sortTheAlbumDetailsAccordingToTheNumberOfImages(List<pair_to_hold_album_details> list) {

        Collections.sort(list, new Comparator<pair_to_hold_album_details>() {
            @Override
            public int compare(pair_to_hold_album_details a, pair_to_hold_album_details b) {

                if (a.no_of_images < b.no_of_images) {
                    return 1;
                }
                if (a.no_of_images == b.no_of_images) {
                    return 0;
                }
                return -1;
            }
        });
    }

    /**
     * Removes already-scanned albums from a copy, then copies the result back into allAlbumDetails
     * so the listener's indices line up with the labels. Because it changes the shared list,
     * removed albums stay removed for later dialogs from the same instance. Labels look like
     * "Camera ( 12 imgs )".
     */
    String[] getArrayOfAlbumDetails() {
        Log.e(classname, "allAlbumDetails size =" + allAlbumDetails.size());
        String[] arrayOfAlbumDetails;
        List<String> listOfThoseAlbumsWhichAreAlreadyScanned = getListOfAlbumsWhichAreAlreadyScanned();
        List<pair_to_hold_album_details> temp_list = new ArrayList<pair_to_hold_album_details>(allAlbumDetails);
        for (pair_to_hold_album_details p : allAlbumDetails) {
            if (listOfThoseAlbumsWhichAreAlreadyScanned.contains(p.album_name)) {
                temp_list.remove(p);
            }
        }
        allAlbumDetails.clear();
        allAlbumDetails.addAll(temp_list);

        arrayOfAlbumDetails = new String[temp_list.size()];

        int count = 0;
        for (pair_to_hold_album_details p : temp_list) {
            arrayOfAlbumDetails[count] = p.album_name + " ( " + p.no_of_images + " imgs )";
            count++;
        }

        return arrayOfAlbumDetails;
    }

    /**
     * Reads the album name from the first entry of each stored list. This needs every list to be
     * non-empty, which deletePaths keeps by dropping empty albums.
     */
    List<String> getListOfAlbumsWhichAreAlreadyScanned() {
        List<String> album_already_scanned_names = new ArrayList<>();
        HashMap<String, ArrayList<HashMap<String, String>>> allDataOfImagesWithText = DataStoreForGalleryImagesWithTextFound.getInstance(getContext()).getPaths();
        for (Map.Entry<String, ArrayList<HashMap<String, String>>> item : allDataOfImagesWithText.entrySet()) {
            album_already_scanned_names.add(item.getValue().get(0).get("album_name"));
        }
        return album_already_scanned_names;
    }


    /**
     * Runs for both instance paths. The context is taken from the hosting activity, and an
     * instance rebuilt through the no-argument constructor queries its albums here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context = getActivity();
        if (allAlbumDetails == null) {
            getAndSortAlbumDetails();
        }
        selectedAlbums = new ArrayList<>();
        disableBackButtonForInitialScan();

        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // set dialog title
        dialogBuilder.setTitle("Select albums to scan");
        dialogBuilder.setIcon(R.drawable.tig_icon);

        setCheckBoxesAndButtons(dialogBuilder);

        // The field was filled and shown by setCheckBoxesAndButtons.
        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

    }

    /**
     * Sends the selected names as a Serializable list under "ARRAYLIST", inside a Bundle stored
     * under "BUNDLE". The service must read them back with those same keys.
     */
    void scanImagesInFGService() {
        Intent serviceIntent = new Intent(context, scanInitialImages.class);
        Bundle args = new Bundle();
        args.putSerializable("ARRAYLIST", (Serializable) selectedAlbums);
        serviceIntent.putExtra("BUNDLE", args);
        Log.e("Vision", "scanImagesInFGService");
        context.startService(serviceIntent);

    }

    void setCheckBoxesAndButtons(AlertDialog.Builder dialogBuilder) {
        // A null checked-items array makes every album start unchecked.
        dialogBuilder.setMultiChoiceItems(getArrayOfAlbumDetails(), null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    // indexSelected contains the index of item (of which checkbox checked)
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        if (isChecked) {
                            // Checking an album twice cannot happen, because the listener fires
                            // only on a state change, so names are not duplicated here.
                            selectedAlbums.add(allAlbumDetails.get(indexSelected).album_name);
                        } else if (selectedAlbums.contains(allAlbumDetails.get(indexSelected).album_name)) {
                            selectedAlbums.remove(allAlbumDetails.get(indexSelected).album_name);
                        }
                    }
                });

        // Set the action buttons
        dialogBuilder.setPositiveButton("START", null);

        dialog = dialogBuilder.create();

        // getButton returns the button only after the dialog has been shown, so show must come
        // first.
        dialog.show();
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedAlbums.isEmpty()) {
                    Toast.makeText(context, "Please select at least one", Toast.LENGTH_LONG).show();
                } else {
                    scanImagesInFGService();

                    dialog.dismiss();
                }

            }
        });
    }

    /**
     * Album name plus the number of image rows counted for it.
     */
    class pair_to_hold_album_details {

        String album_name;
        int no_of_images;
    }

}
