/*
 * String constants used as SharedPreferences names. Each store in this package passes the same
 * constant both as its preferences file name and as the single key it writes inside that file.
 */
package com.telneto.textImageGallery.IntrimDataLayer;

public interface Constants {

    final String SHARED_PREF_FOR_GALLERY_IMAGES_TO_BE_SCANNED_WITH_FG_SERVICE = "SHARED_PREF_FOR_GALLERY_IMAGES_TO_BE_SCANNED_WITH_FG_SERVICE";
    final String SHARED_PREF_TEXT_FOUND_IMAGE_PATHS = "SHARED_PREF_TEXT_FOUND_IMAGE_PATHS";
    final String SHARED_PREF_FOR_TIME_STAMP_PF_LATEST_SCANNED_IMAGES = "SHARED_PREF_FOR_TIME_STAMP_PF_LATEST_SCANNED_IMAGES";
    final String LAST_SCANNED_IMAGE_TIMESTAMP = "LAST_SCANNED_IMAGE_TIMESTAMP";
    final String FG_SCAN_COMPLETED = "FG_SCAN_COMPLETED";
    final String GALLERY_PREVIEW_SWIPE_DATA = "GALLERY_PREVIEW_SWIPE_DATA";
    final String RIPPLE_SHOWN = "RIPPLE_SHOWN";
    final String FIRST_TIME_APP_OPEN = "FIRST_TIME_APP_OPEN";
}
