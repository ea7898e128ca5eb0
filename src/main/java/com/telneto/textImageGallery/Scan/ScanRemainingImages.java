/*
 * Resumes an interrupted scan using the list saved in
 * DSForAllGalleryImagesToBeScannedWithFGService. It finds the saved entry whose timestamp equals
 * the last scanned timestamp. It then hands back the entries after that one, in reverse order, for
 * scanImages to process.
 */
package com.telneto.textImageGallery.Scan;

import android.util.Log;

import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.Util.Function;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanRemainingImages extends scanImages {


    /**
     * Size of the whole saved list, including entries already scanned.
     */
    int total_number_of_images_to_be_scanned = 0;


    @Override
    void populateDSofImagesToBeScanned() {
        //Nothing to populate, the stored paths are used directly.
    }

    @Override
    void setTotalNumberOfImagesToBeShownInNotification() {
        // The notification total is the full saved count, not just the remainder.
        total_number_of_images_to_be_displayed_in_notification = DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).getPaths().size();
    }

    @Override
    String getContentTitle() {
        return "Scanning remaining gallery images for text";
    }

    @Override
    protected ArrayList<HashMap<String, String>> getPathsOfAllImagesToBeScanned() {

        ArrayList<HashMap<String, String>> elements = new ArrayList<HashMap<String, String>>();

        elements.addAll(DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).getPaths());

        total_number_of_images_to_be_scanned = DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).getPaths().size();

        String lastScannedImageTimestamp = MiscellaneousSharedPreferences.getlastScannedImageTimeStamp(context);

        Log.e(classname, "lastScannedImageTimestamp " + lastScannedImageTimestamp);
        int i;
        int firstToScan = 0;

        // skip past the last scanned image
        for (i = 0; i < total_number_of_images_to_be_scanned; i++) {
            // If nothing matches, no image was finished and all are scanned; an entry with no
            // timestamp throws here.
            if ((elements.get(i).get("timestamp")).equals(lastScannedImageTimestamp)) {
                // Steps past the matched entry so it is not scanned again. For example, with 5
                // entries and a match at index 2, howManyImagesScanned becomes 3 and entries 3 and
                // 4 remain. If two entries share the timestamp, the first one wins.
                i++;
                howManyImagesScanned = i;
                firstToScan = i;
                break;
            }
        }

        Log.e(classname, "howManyImagesScanned " + howManyImagesScanned);

        ArrayList<HashMap<String, String>> toBeScannedImageElements = new ArrayList<HashMap<String, String>>();

        //Start scanning from the first image not scanned yet
        for (i = firstToScan; i < total_number_of_images_to_be_scanned; i++) {

            String path = elements.get(i).get("path");
            String album_name = elements.get(i).get("album_name");
            String timestamp = elements.get(i).get("timestamp");

            // Inserting at index 0 reverses the order, so remaining entries 3 and 4 come back as 4
            // then 3. The entry is rebuilt with null text.
            toBeScannedImageElements.add(0, Function.mappingInbox(album_name, path, timestamp, Function.converToTime(timestamp), null, null));
        }


        return toBeScannedImageElements;
    }
}
