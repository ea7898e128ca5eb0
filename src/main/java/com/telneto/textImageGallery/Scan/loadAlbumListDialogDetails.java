package com.telneto.textImageGallery.Scan;

import android.os.AsyncTask;

/**
 * Refreshes the album dialog's list of the device's albums in the background.
 */
public class loadAlbumListDialogDetails extends AsyncTask<String, Void, String> {

    DialogForAlbumSelectionForScan dialog;

    public loadAlbumListDialogDetails(DialogForAlbumSelectionForScan dialog) {
        this.dialog = dialog;
    }

    protected String doInBackground(String... args) {
        // This runs on the background thread, and its return value is not used.
        dialog.getAndSortAlbumDetails();
        return "";
    }
}
