/*
 * Rebuilds the image list from the JSON in shared preferences with Gson. A TypeToken is used so
 * the list-of-maps generic type survives. The list is shown in a ViewPager whose pages are plain
 * ImageViews decoded from each entry's path. The starting page is the intent's position, which
 * defaults to 0.
 */
package com.telneto.textImageGallery.Gallery;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telneto.textImageGallery.R;
import com.telneto.textImageGallery.Scan.scanImages;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one image full screen, starting at the "position" extra, and swipes through the list that
 * the opening screen saved as the gallery preview swipe data.
 */
public class GalleryPreview extends AppCompatActivity {

    ArrayList<HashMap<String, String>> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_preview);
        images = new Gson().fromJson(MiscellaneousSharedPreferences.getGalleryPreviewSwipeData(getApplicationContext()),
                new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType());

        ViewPager pager = findViewById(R.id.galleryPreviewPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page's key object is the ImageView itself, as instantiateItem returns it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(GalleryPreview.this);
                // Decoding happens only when the pager creates this page, sampled down toward 1024
                // by 768, not for the whole list up front.
                imageView.setImageBitmap(scanImages.decodeSampledBitmapFromResource(images.get(position).get("path"), 1024, 768));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes a page the pager no longer keeps; if the page comes back,
                // instantiateItem decodes its bitmap again.
                container.removeView((View) object);
            }
        });
        // Set after setAdapter, since the pager needs the count to place the position.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
