package com.telneto.textImageGallery.Util;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders entries by the seconds-since-1970 value under key: "dsc" newest first, else oldest first.
 */
public class MapComparator implements Comparator<HashMap<String, String>> {

    private final String key;
    private final String order;

    public MapComparator(String key, String order) {
        this.key = key;
        this.order = order;
    }

    public int compare(HashMap<String, String> first, HashMap<String, String> second) {
        // A missing or non-numeric value throws NumberFormatException.
        int result = Long.compare(Long.parseLong(first.get(key)), Long.parseLong(second.get(key)));
        // Any order other than "dsc", null aside, sorts oldest first.
        return order.equals("dsc") ? -result : result;
    }
}
