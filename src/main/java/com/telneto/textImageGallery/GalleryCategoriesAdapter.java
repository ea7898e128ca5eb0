/*
 * Binds each map entry to a tile. album_name is the label, count is shown as "N imgs" or left
 * blank when absent, and the image at path is decoded sampled toward 300 by 300. Recycled views
 * come in as convertView, so every field is set on each call to overwrite what the earlier entry
 * left. The position doubles as the item id.
 */
package com.telneto.textImageGallery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telneto.textImageGallery.Scan.scanImages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The grid's adapter: one tile per entry, with its image, its album name and, for an album, its
 * image count. It serves the album list and the search results alike.
 */
public class GalleryCategoriesAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> data;

    public GalleryCategoriesAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is offered; otherwise the old tile's views are
        // reused as they are.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.gallery_categories_item, parent, false);
        HashMap<String, String> entry = data.get(position);
        ((TextView) convertView.findViewById(R.id.albumName)).setText(entry.get("album_name"));
        // count "3" shows "3 imgs"; an entry with no count shows an empty label rather than "null
        // imgs".
        String count = entry.get("count");
        ((TextView) convertView.findViewById(R.id.albumCount)).setText(count == null ? "" : count + " imgs");
        ((ImageView) convertView.findViewById(R.id.galleryImage)).setImageBitmap(scanImages.decodeSampledBitmapFromResource(entry.get("path"), 300, 300));
        return convertView;
    }
}
