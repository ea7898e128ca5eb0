package com.telneto.textImageGallery.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the device's image store (MediaStore's "media" provider), which the Android host
 * provides and Robolectric does not; tests and runs register it for the "media" authority.
 * EXTERNAL_CONTENT_URI answers with every image file under the external storage directory (album:
 * its folder's name, date: its last-modified seconds), in path order unless a sort order is given;
 * INTERNAL_CONTENT_URI has no rows. The projection, selection, arguments and sort order are
 * applied by SQLite.
 */
public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE images (" + MediaStore.Images.Media.DATA + " TEXT, "
                    + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT, " + MediaStore.Images.Media.DATE_MODIFIED + " INTEGER)");
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                addImages(db, Environment.getExternalStorageDirectory());
            Cursor rows = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = rows.getString(i);
                copy.addRow(row);
            }
            rows.close();
            return copy;
        } finally {
            db.close();
        }
    }

    private void addImages(SQLiteDatabase db, File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addImages(db, file);
            } else if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
                values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
                db.insert("images", null, values);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
