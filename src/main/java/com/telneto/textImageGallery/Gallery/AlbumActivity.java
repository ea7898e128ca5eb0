/*
 * Looks up the album's image list in the scan store by the name passed in the intent and shows it
 * in a grid through the shared tile adapter. On a tap, it saves that same list as JSON in shared
 * preferences and then opens GalleryPreview at the tapped index. The preview reads the list back
 * from preferences, so the index only makes sense against the list saved here.
 */
package com.telneto.textImageGallery.Gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.telneto.textImageGallery.GalleryCategoriesAdapter;
import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.R;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the scanned images of the album named by the "name" extra, newest first, as the store
 * keeps them.
 */
public class AlbumActivity extends AppCompatActivity {

    /**
     * Shared by the adapter and the click handler, so the JSON saved on a tap holds the entries in
     * the order the grid shows them.
     */
    ArrayList<HashMap<String, String>> imagesOfThisAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        String albumName = getIntent().getStringExtra("name");
        setTitle(albumName);
        imagesOfThisAlbum = DataStoreForGalleryImagesWithTextFound.getInstance(getApplicationContext()).getPaths().get(albumName);

        GridView albumGridView = findViewById(R.id.albumGridView);
        albumGridView.setAdapter(new GalleryCategoriesAdapter(this, imagesOfThisAlbum));
        // A tap opens the preview on that image, which swipes through this album's list.
        albumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is saved before the activity starts, because the preview reads it in
                // its onCreate.
                MiscellaneousSharedPreferences.setGalleryPreviewSwipeData(getApplicationContext(), new Gson().toJson(imagesOfThisAlbum));
                startActivity(new Intent(AlbumActivity.this, GalleryPreview.class).putExtra("position", position));
            }
        });
    }
}
