package com.telneto.textImageGallery.Util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers shared by the activities, the scan services and the data stores.
 */
public class Function {

    /**
     * True only when every one of the given permissions is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty permission list gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the scale. At 480 dpi, 10 dp gives 30 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * One image or album entry as the stores and the grids keep it; count and words may be null.
     */
    public static HashMap<String, String> mappingInbox(String album_name, String path, String timestamp, String time, String count, String words) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("album_name", album_name);
        map.put("path", path);
        map.put("timestamp", timestamp);
        // The time argument is stored under the "date" key.
        map.put("date", time);
        map.put("count", count);
        map.put("words", words);
        return map;
    }

    /**
     * Turns a seconds-since-1970 string into a readable date.
     */
    public static String converToTime(String timestamp) {
        // A null or non-numeric string throws NumberFormatException.
        long seconds = Long.parseLong(timestamp);
        // The seconds are multiplied by 1000 for Date, which takes milliseconds.
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
