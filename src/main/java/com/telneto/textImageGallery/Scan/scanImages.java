/*
 * Runs a foreground service that collects a list of gallery images from the subclass, recognises
 * text in each on a two-thread pool and records the images where text was found. The AsyncTask's
 * background thread builds and sorts the list, stores it as the pending work, submits one
 * CheckRunnable per image, waits for the pool to finish and then tears the service down. Workers
 * share the static scanned count, the progress builder and the found-text count, each updated
 * under the scanImages class lock. onCreate must build the progress notification before
 * onStartCommand promotes the service with it.
 */
package com.telneto.textImageGallery.Scan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.MainActivity;
import com.telneto.textImageGallery.R;
import com.telneto.textImageGallery.Util.MapComparator;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply only the image list, the notification title and, optionally, the finish
 * message; scanAndUpdateLatestImages replaces the finish notification with a toast.
 */
public abstract class scanImages extends Service {
    String classname = "scanImages";
    /**
     * Static, so the progress count is shared by all scan services in the process. The pool
     * threads increment it under the scanImages class lock, and it is reset to 0 when a scan
     * finishes.
     */
    public static  int howManyImagesScanned;
    public static final String CHANNEL_ID = "Scan Images for text";
    protected int total_number_of_images_to_be_displayed_in_notification;

    TextRecognizer textRecognizer;
    Notification progressNotification;
    Notification scanFinishNotification;

    NotificationCompat.Builder mBuilderProgress;
    NotificationManagerCompat notificationManager;

    private ArrayList<HashMap<String,String>> allImageParams;
    Bitmap largeIcon;
    /**
     * Static and boxed, so it is null until onCreate or the task constructor sets it; a worker
     * sets it true after its first counted image, and it goes back to false when the scan
     * finishes.
     */
    public static Boolean isRunning;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    protected Intent intentToGetTheSelectedAlbums;
    /**
     * Read by subclasses' finish messages; workers increment it under the class lock, not the
     * instance.
     */
    int number_of_images_with_text = 0;
    /**
     * Returns the largest power of two that keeps both decoded dimensions at or above the request.
     * For a 4000x3000 image with 1024x768 requested, halves are 2000 and 1500; 1500 ≥ 768 and 2000
     * ≥ 1024 give 2, then 750 < 768 stops, so 2 is returned and the decode is 2000x1500.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If either side already fits, or either half is below the request, the loop never runs
        // and 1 (no subsampling) is returned.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    this.CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void createNotificationChannelForScanFinishNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ScanFinishChannel",
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private class ScanGalleryImagesForText extends AsyncTask<String, Void, String> {

        private static final int THREADS = 2;
        private ExecutorService mPool;
        ScanGalleryImagesForText()
        {
            isRunning= false;
        }

        @Override
        protected String doInBackground(String... params) {
            // The pool is created per run, and every later step in this method runs on this
            // background thread in the order shown.
            mPool = Executors.newFixedThreadPool(THREADS);
            allImageParams = getPathsOfAllImagesToBeScanned();
            // Sorts the list in place with a MapComparator on the timestamp key and "dsc", before
            // submission, so tasks go to the pool in that order.
            Collections.sort(allImageParams, new MapComparator("timestamp", "dsc"));
            // Must precede submission, since workers read this total when they update the progress
            // notification.
            setTotalNumberOfImagesToBeShownInNotification();
            // Storing the list before any scan starts is what lets a restarted service see a
            // non-empty pending list.
            populateDSofImagesToBeScanned();
            sendToExecutorServiceForScan();
            waitTillScanFinishes(mPool);
            performScanFinishActivities();
            return "";
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        void sendToExecutorServiceForScan(){
            int numberofImages = allImageParams.size();

            for (int i = 0; i < numberofImages; i++) {
                if (!mPool.isShutdown()) {
                    mPool.execute(new CheckRunnable(allImageParams.get(i).get("path"),
                            allImageParams.get(i).get("album_name"),
                            allImageParams.get(i).get("timestamp")));
                }
            }
            // Shutdown lets the already queued tasks run but closes the pool, which is what allows
            // awaitTermination to return once they are done.
            mPool.shutdown();
        }
    }

    // Scans a single image on one of the pool threads.
    private class CheckRunnable implements Runnable
    {
        private String path;
        private String album;
        private String timestamp;
        CheckRunnable(String path ,String album,String timestamp)
        {
            this.path = path;
            this.album = album;
            this.timestamp = timestamp;
        }
        @Override
        public void run() {
            scanImageAndIfTextFoundStoreDetailsInDataStore(this.path, this.album, this.timestamp);
        }
    }

    /**
     * True only when a last scanned timestamp other than "0" is saved and the pending list stored
     * before the scan is still non-empty, which performScanFinishActivities empties at the end of
     * a run.
     */
    private boolean didTheServiceGetKilledAndRestartedAgain(){
        if( !MiscellaneousSharedPreferences.getlastScannedImageTimeStamp(context).equals("0") &&
                DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).getPaths().size()!=0)
            return true;
        else
            return false;
    }
    protected Context context;
    private String TAG = "scanImages";
    abstract String getContentTitle();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
	Log.e(classname, "onStartCommand");
        intentToGetTheSelectedAlbums = intent;
        createNotificationChannel();
        // Uses id 100, the same id the workers notify with, so progress updates replace this
        // notification.
        startForeground(100, progressNotification);
        wakeLock.acquire();
        // On a detected restart, every scan service except ScanRemainingImages stops itself and
        // hands over to ScanRemainingImages instead of starting a new scan.
        if( didTheServiceGetKilledAndRestartedAgain() && !(this instanceof ScanRemainingImages) ){
            stopService(new Intent(context, scanImages.class));
            wakeLock.release();
            stopForeground(true);
            stopSelf();
            startService(new Intent(context,ScanRemainingImages.class));
            isRunning = false;
	    Log.e(classname, "Service restarted by android");
            // Not sticky, so the system does not recreate this stopped instance.
            return START_NOT_STICKY;
        }
        new ScanGalleryImagesForText().execute();
        // Sticky asks the system to recreate the service if it is killed, which is the case the
        // restart check above looks for.
        return START_STICKY;
    }


    protected abstract ArrayList<HashMap<String, String>> getPathsOfAllImagesToBeScanned();

    @Override
    public void onDestroy() {
        textRecognizer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this.getApplicationContext();
        this.total_number_of_images_to_be_displayed_in_notification = 0;
	Log.e("ScanImages", "beginning of oncreate");
        powerManager = (PowerManager) this.getSystemService(this.POWER_SERVICE);
        // Partial, so the CPU stays on while the screen may turn off; acquired in onStartCommand
        // and released in performScanFinishActivities.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        notificationManager = NotificationManagerCompat.from(this);
        isRunning = false;
        largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.tig_icon);
        mBuilderProgress = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_search_black_18dp)
                .setLargeIcon(largeIcon)
                .setContentTitle(getContentTitle());
        // The progress maximum here is the size of the pending list stored at creation time;
        // workers later reset it to the count of the current run.
        progressNotification = mBuilderProgress.setPriority(Notification.PRIORITY_LOW).setOngoing(true).setProgress(DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).getPaths().size(), 0, false).build();
        // Built from the same builder, so it carries the same icons and title.
        scanFinishNotification = mBuilderProgress.setPriority(Notification.PRIORITY_LOW).build();
        initializeTextRecognizer();
    }

    private void initializeTextRecognizer() {
        textRecognizer = new TextRecognizer.Builder(context).build();
        if (!textRecognizer.isOperational()) {
            Log.w("TextImageReader", "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(
                    Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky low-storage intent if one exists
            // and registers nothing.
            boolean hasLowStorage = (this.registerReceiver(null,
                    lowstorageFilter) != null) ? true : false;

            if (hasLowStorage) {
                Toast.makeText(context, R.string.low_storage_error,
                        Toast.LENGTH_LONG).show();
                Log.w("TextImageReader", this.getString(R.string.low_storage_error));
            }
        }
    }

    /**
     * Runs on a pool thread, and every path through it counts the image once so the progress can
     * reach the total, even for images that fail to decode.
     */
    private void scanImageAndIfTextFoundStoreDetailsInDataStore(String path ,String album,String timestamp) {
        
        int orientation = getOrientationofImage(path);
        Bitmap bitmap = decodeSampledBitmapFromResource(path, 1024, 768);
        if( bitmap == null) {
            Log.e(classname, "ignoring, bitmap is null, path = " + path);
            synchronized (scanImages.class) {
                scanImages.howManyImagesScanned = scanImages.howManyImagesScanned + 1;
            }
            return;
        }
        Frame frame ;
        // Rotates by the EXIF angle so the recognizer sees the text upright; 0 means no copy is
        // made.
        if( 0!=orientation ) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            frame = new Frame.Builder().setBitmap(rotatedBmp).build();
        }
        else {
            frame = new Frame.Builder().setBitmap(bitmap).build();
        }
        SparseArray<TextBlock> textBlocks = textRecognizer.detect(frame);

        // The count and the builder are shared by the pool threads, so they are updated under one
        // lock.
        synchronized (scanImages.class) {
            int scannedCount = ++scanImages.howManyImagesScanned;
            mBuilderProgress.setProgress(total_number_of_images_to_be_displayed_in_notification, scannedCount, false).setContentTitle("Finished scanning " +scanImages.howManyImagesScanned  + " out of " + total_number_of_images_to_be_displayed_in_notification + " images");
            progressNotification = mBuilderProgress.build();
            notificationManager.notify(100, progressNotification);
        }
        // Static field, so this write is seen by every scan service in the process.
        this.isRunning = true;

        // Saved for each scanned image whether or not text was found, which makes the restart
        // check in onStartCommand true while a scan is under way.
        MiscellaneousSharedPreferences.setlastScannedImageTimeStamp(this.context, timestamp);

	if(textBlocks.size()>0) {
	    synchronized (scanImages.class) {
	        number_of_images_with_text++;
	    }
	    DataStoreForGalleryImagesWithTextFound.getInstance(context).storePaths(album,path,timestamp,textBlocks);
	}
    }
    private int getOrientationofImage(String path){
        int orientation = 0;
        try {
            File file = new File(path);
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations map to angles; flips, transposes and unknown values
            // leave 0, as does any exception while reading the file.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        }catch (Exception e){e.printStackTrace();}
        return orientation;
    }

    public static Bitmap decodeSampledBitmapFromResource(String path,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; for an undecodable file they stay negative, so the sample size is 1 and the
        // second decode returns null.
        BitmapFactory.decodeFile(path,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for each decoded image.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path,options);
    }

    void setTotalNumberOfImagesToBeShownInNotification() {
        this.total_number_of_images_to_be_displayed_in_notification = allImageParams.size();
    }

    void populateDSofImagesToBeScanned() {
        DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).storePaths(allImageParams);
    }

    void waitTillScanFinishes(ExecutorService mPool) {
        try {
            mPool.awaitTermination(
                    Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Log.e("Kestrel", "Task done");
        }
    }

    void performScanFinishActivities(){

        // Teardown runs on the background thread once all tasks have ended.
        wakeLock.release();
        stopForeground(true);
        stopSelf();
        isRunning = false;
        Log.e("Kestrel", "Task done2");

        // Emptying the pending list makes the restart check false on the next start.
        DSForAllGalleryImagesToBeScannedWithFGService.getInstance(context).clear();
        createNotificationChannelForScanFinishNotification();
        showFinishNotification("Indexing finished. Click for a complete experience",context);
        // Reset last, after the finish notification, because the count is static and would
        // otherwise carry into the next scan.
        scanImages.howManyImagesScanned = 0;
    }

    protected void showFinishNotification(String eventText, Context ctx)
    {
	Log.e("NextActivity", "startNotification");

        // Uses its own channel and notification id 1, so it does not replace the progress
        // notification with id 100.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,"ScanFinishChannel")
                .setSmallIcon(R.drawable.baseline_search_black_18dp)
                .setLargeIcon(largeIcon)
                .setContentTitle(eventText)
                .setAutoCancel(true);
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }
}
