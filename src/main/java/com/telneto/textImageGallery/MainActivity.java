/*
 * Shows the home screen as a grid of scanned albums, runs a text search over every scanned image,
 * and starts scans. onCreate checks permissions, opens the album selection dialog when nothing has
 * been scanned, and restarts an unfinished scan as a service. onResume then picks one of two
 * AsyncTasks through loadDefaultAlbumView. LoadGalleryCategories fills LoadGalleryCategoriesList
 * once, while LoadGalleryCategoriesWhileScanning polls the scanned-image store every second on the
 * UI thread until onPause or the search close listener cancels it. The album grid, the search
 * results and the preview all share that one list, and isAllAlbumSearchInProgress decides which
 * content it holds.
 */
package com.telneto.textImageGallery;

import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.telneto.textImageGallery.Gallery.AlbumActivity;
import com.telneto.textImageGallery.Gallery.GalleryPreview;
import com.telneto.textImageGallery.Gallery.removeDeletedImages;
import com.telneto.textImageGallery.Gallery.requestPermissionUI;
import com.telneto.textImageGallery.IntrimDataLayer.DSForAllGalleryImagesToBeScannedWithFGService;
import com.telneto.textImageGallery.IntrimDataLayer.DataStoreForGalleryImagesWithTextFound;
import com.telneto.textImageGallery.Scan.DialogForAlbumSelectionForScan;
import com.telneto.textImageGallery.Scan.ScanRemainingImages;
import com.telneto.textImageGallery.Scan.loadAlbumListDialogDetails;
import com.telneto.textImageGallery.Scan.scanAndUpdateLatestImages;
import com.telneto.textImageGallery.Scan.scanImages;
import com.telneto.textImageGallery.Util.Function;
import com.telneto.textImageGallery.Util.MapComparator;
import com.telneto.textImageGallery.Util.MiscellaneousSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Backing list of the grid: one map per album (name, cover path, timestamp, image count), or
     * during a search one map per matching image. It is cleared and refilled in place, because the
     * adapters are built on this same list object.
     */
    ArrayList<HashMap<String, String>> LoadGalleryCategoriesList = new ArrayList<HashMap<String, String>>();
    /**
     * True from the first non-empty query until the search view closes. While it is set, onResume
     * keeps the results, back collapses the search, and the live reload leaves the list alone.
     */
    boolean isAllAlbumSearchInProgress;
    ProgressBar pb;
    SearchView searchView;
    GridView galleryGridView;
    Context context;
    /**
     * Set when a scan was launched from this screen before scanImages.isRunning may report it. It
     * makes loadDefaultAlbumView choose the polling loader and makes wasTheScanInCompleteLastTime
     * return false.
     */
    boolean  scanStartedJustNowAndItMayNotBeDetectedYet;
    LoadGalleryCategoriesWhileScanning loadAlbumWhileScanTask; //this variable is used to keep track of the asynctask while the onpause functionality
    private String classname = "MainActivity";
    LoadGalleryCategories loadAlbumTask;

    /**
     * Replaces the album click handler with one for search results. The tapped position goes into
     * the intent, and the whole result list, serialized with Gson and stored through
     * MiscellaneousSharedPreferences, lets GalleryPreview swipe across the results.
     */
    void OpenEachImageOnclickAfterLoadingInGridViewOfAllAlbumSearch(){
        // When user clicks on an image of the search result it opens the preview of that image
        galleryGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Gson gson = new Gson();
                        Intent i = new Intent(MainActivity.this, GalleryPreview.class);
                        // passing array index
                        i.putExtra("position", position);
                        String LoadGalleryCategoriesListJson = gson.toJson(LoadGalleryCategoriesList);
                        MiscellaneousSharedPreferences.setGalleryPreviewSwipeData(context, LoadGalleryCategoriesListJson);
                        startActivity(i);
                    }
                });
    }

    /**
     * Greys out both scan menu items. disableRepeatedClicksOfMenuItems turns them back on after
     * two seconds, so the pair blocks double taps.
     */
    void disableMenuButtons(final Menu menu){
        MenuItem item = menu.findItem(R.id.addAlbum);
        item.setEnabled(false);
        item =  menu.findItem(R.id.updateAllAlbums);
        item.setEnabled(false);
    }

    void disableRepeatedClicksOfMenuItems(final Menu menu){
        // The Handler is created here on the calling thread, which is the main thread for menu
        // clicks. The two-second wait runs on a plain thread so the UI keeps responding, and the
        // re-enable is posted back through the Handler so the menu is changed on the UI thread.
        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override public void run() {
                sleepForSometime(2000);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        MenuItem item = menu.findItem(R.id.addAlbum);
                        item.setEnabled(true);
                        item =  menu.findItem(R.id.updateAllAlbums);
                        item.setEnabled(true);
                    }
                });

            }
        };
        new Thread(r).start();

    }

    /**
     * Both storage permissions must be granted. Without them onResume sends the user to
     * requestPermissionUI and ends this activity.
     */
    boolean doIHaveTheRequiredPermission(){
        return Function.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns the application context stored in onCreate, so it is null before onCreate has run.
     */
    Context getContext(){ return this.context;}

    /**
     * Reports the scanner's static counter only while scanImages.isRunning is true. A null or
     * false flag gives 0, which the polling loader then writes to the progress bar.
     */
    int getHowManyImagesScannedSoFar(){
        // isRunning is a boxed Boolean, so it is checked against null first; unboxing a null would
        // throw a NullPointerException.
        if ( ( scanImages.isRunning != null) && ( scanImages.isRunning  == true) )
            return scanImages.howManyImagesScanned;
        else
            return 0;
    }

    boolean isAScanCurrentlyInProgress(){  //means a scan is in progress
        return ( ! (isAScanCurrentlyNotInProgress()) );
    }

    /**
     * A null flag counts as not running, so before any scan has ever run this returns true.
     */
    boolean isAScanCurrentlyNotInProgress(){  //means a scann is not in progress
        return ( ( scanImages.isRunning == null) || ( scanImages.isRunning  == false) );
    }

    boolean isNothingScanned(){
        // True when the store of images with found text holds no album entries, meaning nothing
        // has been scanned yet.
        DataStoreForGalleryImagesWithTextFound instForAllScannedImages = DataStoreForGalleryImagesWithTextFound.getInstance(getContext());
        Map<String, ArrayList<HashMap<String, String>>> pathsScanned = instForAllScannedImages.getPaths();
        if (pathsScanned.isEmpty())
            return true;
        else
            return false;
    }


    /**
     * Starts the polling loader only when none is held, so repeated calls from the menu, a resume
     * or a search close don't stack loops. onPause and the close listener null the field so that a
     * later call can start a fresh task.
     */
    void loadAlbumsWhileScanInProgress(){
        if(loadAlbumWhileScanTask == null) {
            loadAlbumWhileScanTask = new LoadGalleryCategoriesWhileScanning();
            loadAlbumWhileScanTask.setProgressBar(pb);
            loadAlbumWhileScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Chooses the loader. While a scan runs or was just launched, the polling task keeps the grid
     * in step with new results; otherwise a one-shot task reads the store once. Called from
     * onResume, from an empty search query and from search close.
     */
    void loadDefaultAlbumView(){
        if(isAScanCurrentlyInProgress() || scanStartedJustNowAndItMayNotBeDetectedYet == true){
            if(scanStartedJustNowAndItMayNotBeDetectedYet == true){
                Log.e("MainActivity", "Asynctask creation1 in on resume");
                Snackbar.make(galleryGridView, "Indexing gallery. Takes time.", Snackbar.LENGTH_LONG).show();
                // Cleared here so the snackbar shows only once and later calls rely on
                // scanImages.isRunning alone.
                scanStartedJustNowAndItMayNotBeDetectedYet = false;
            }
            loadAlbumsWhileScanInProgress();
        }
        else {
            Log.e("MainActivity", "Asynctask creation2 in on resume");
            // A new one-shot task is created on every call, and the field keeps only the latest
            // one.
            loadAlbumTask = new LoadGalleryCategories();
            loadAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onBackPressed() {
        // While search results are shown, back collapses the search view instead of leaving the
        // activity.
        if(isAllAlbumSearchInProgress == true) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isAllAlbumSearchInProgress = false;
        galleryGridView = findViewById(R.id.galleryCategoriesGridView);
        scanStartedJustNowAndItMayNotBeDetectedYet = false;
        // Stored before setColumnWidthOfGalleryGridView runs, because that method reads it through
        // getContext().
        context = getApplicationContext();
        setColumnWidthOfGalleryGridView();
        Log.e(classname,"in oncreate");

        pb = findViewById(R.id.progress);
        if(doIHaveTheRequiredPermission()){
            // First run: nothing has been scanned yet, so the album selection dialog opens to
            // start a scan. Opening it also sets the just-started flag.
            if(isNothingScanned()){
                showAlbumListDialogToStartScan();
            }

            // Checked after the dialog step. If the dialog set the just-started flag, this returns
            // false, so the remaining-images service is not launched as well.
            if(wasTheScanInCompleteLastTime() == true){
                Log.e(classname,"Scan incomplete last time");
                // Set before the service starts, because scanImages.isRunning may not yet be true
                // when onResume picks a loader.
                scanStartedJustNowAndItMayNotBeDetectedYet = true;
                Intent scanIntent= new Intent(getContext(), ScanRemainingImages.class);
                startService(scanIntent);
            }
        }

        // Evaluated again after the block above. Once the flag is set this returns false, so the
        // cleanup of deleted images also runs on the launch that starts a scan. It is skipped only
        // while queued images remain with no scan started or running.
        if(wasTheScanInCompleteLastTime() == false)
            removeDeletedImagesFromSP();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);

        // Without permission the menu is inflated, but no listeners and no search view are
        // attached.
        if(doIHaveTheRequiredPermission() == false){
            return true;
        }

        //Loading the album list here itself
        loadAlbumListDialogDetails getAlbumList=new loadAlbumListDialogDetails(DialogForAlbumSelectionForScan.getInstance(context, false));
        // Prepares the album list for the shared scan dialog in the background, so the list is
        // ready when addAlbum opens the dialog.
        getAlbumList.execute(new String[]{"my string parameter"});
        Log.e(classname,"onCreateOptionsMenu");


        menu.findItem(R.id.addAlbum).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Both scan actions return early while a scan runs and leave the buttons enabled;
                // the toast explains the wait.
                if(isAScanCurrentlyInProgress()){
                    Toast.makeText(context, Html.fromHtml("<b>Add new album</b>. Please wait until scan completes<br>"),
                            Toast.LENGTH_LONG).show();
                    return true;

                }

                // The dialog is a shared instance from getInstance, and showing a fragment that is
                // already added throws, so it is shown only when not attached. The polling loader
                // starts first, so albums chosen in the dialog appear as they are scanned.
                if(!DialogForAlbumSelectionForScan.getInstance(context, false).isAdded()) {
                    loadAlbumsWhileScanInProgress();
                    DialogForAlbumSelectionForScan.getInstance(context, false).show(getSupportFragmentManager(), "TextPix");
                }
                // Both items are disabled even if the dialog was already open, and they come back
                // after two seconds.
                disableMenuButtons(menu);
                disableRepeatedClicksOfMenuItems(menu);

                return  true;
            }
        });
        // Update latest Images
        menu.findItem(R.id.updateAllAlbums).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if(isAScanCurrentlyInProgress()){
                    Toast.makeText(context,Html.fromHtml("<b>Update Latest images</b>. Please wait until scan completes<br>"),
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                Snackbar.make(galleryGridView, "Updating...", Snackbar.LENGTH_LONG).show();
                // The polling loader starts before the service so the grid follows newly found
                // images.
                loadAlbumsWhileScanInProgress();
                Intent scanLatestImagesIntent = new Intent(context, scanAndUpdateLatestImages.class);
                startService(scanLatestImagesIntent);
                disableMenuButtons(menu);
                disableRepeatedClicksOfMenuItems(menu);

                return true;
            }
        });

        // The search view is wired after inflation, because it is looked up as the action view of
        // a menu item.
        searchAllAlbums(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getTitle()=="mail developer"){
            Toast.makeText(getContext(),"mail developer",Toast.LENGTH_SHORT).show();
        }

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_shareApp:

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hey check out Text Image Gallery on the android play store");
                share.putExtra(android.content.Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.telneto.textImageGallery");

                startActivity(Intent.createChooser(share, "Share via"));

                break;

            case R.id.action_rateApp:

                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id="
                        + "com.telneto.textImageGallery");
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(rateIntent);

                break;

            case R.id.action_mailDeveloper:

                Intent i = new Intent(Intent.ACTION_SEND);
                // The rfc822 type asks for mail apps; a missing handler is caught and reported
                // with a toast.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "");
                i.putExtra(Intent.EXTRA_TEXT   , "");
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }

                break;

        }

        // Every case breaks out to this superclass call, so no selection is consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        if(loadAlbumWhileScanTask != null){ // stop the reload loop so it does not keep updating a UI that is not visible
            pb.setVisibility(View.GONE);
            Log.e("MainActivity", "Cancelling AsyncTask");
            // cancel(true) sets isCancelled, which ends the doInBackground loop at its next check.
            // It also interrupts the thread, which can cut short the one-second sleep. The field
            // is then nulled so loadAlbumsWhileScanInProgress can start a new task on resume.
            loadAlbumWhileScanTask.cancel(true);
            loadAlbumWhileScanTask = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e(classname,"in onresume");

        if(doIHaveTheRequiredPermission()) {
            // While search results are shown, coming back to the screen keeps them instead of
            // reloading the albums.
            if(isAllAlbumSearchInProgress == true) return;
            Log.e(classname,"not returning");
            loadDefaultAlbumView();
        } else {
            requestForRequiredPermission();
        }

    }


    void removeDeletedImagesFromSP(){
        removeDeletedImages removeDeletedImagesTask = new removeDeletedImages(context);
        removeDeletedImagesTask.execute(new String[]{"my string parameter"});
    }

    void requestForRequiredPermission(){

        Intent i = new Intent(this, requestPermissionUI.class);
        startActivity(i);
        // finish() removes this activity from the back stack after the permission screen is
        // launched.
        finish();
    }

    // searching all albums
    boolean searchAllAlbums(Menu menu){
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.searchAllAlbums).getActionView();
        // Collapsed to an icon by default; collapsing it again is how onBackPressed ends a search.
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String searchedString) {

                if(searchedString.isEmpty())  { // empty query shows the album view again
                    loadDefaultAlbumView();
                    Log.e("MainActivitysearch","empty string search");
                    return false;
                }
                Log.e("MainActivitysearch","search started for string " + searchedString);

                // The flag is set before the results are built, so from then on the polling
                // loader's UI pass stops overwriting the list.
                if(isAllAlbumSearchInProgress == false)
                    isAllAlbumSearchInProgress = true;
                // Each keystroke rebuilds the results from scratch.
                showImagesHavingTheQueriedTextInAllTheScannedAlbums(searchedString);
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling, since results already
                // follow every keystroke.
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // The previous live task is cancelled and the field cleared, so loadDefaultAlbumView
                // can start a new one.
                isAllAlbumSearchInProgress = false;
                LoadGalleryCategoriesList.clear();
                if(loadAlbumWhileScanTask != null)
                    loadAlbumWhileScanTask.cancel(true);
                loadAlbumWhileScanTask = null;
                loadDefaultAlbumView();
                Log.e("MainActivitysearch","search closed");
                return false;
            }
        });

        return  true;
    }

    void setColumnWidthOfGalleryGridView(){
        // getting screen width
        int iDisplayWidth = getResources().getDisplayMetrics().widthPixels ;
        Log.e(classname, "iDisplayWidth = " + iDisplayWidth );

        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts pixels to dp by dividing by densityDpi / 160. For example, 1080 px at 420 dpi
        // gives 1080 / 2.625 = 411.4 dp.
        float dp = iDisplayWidth / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        Log.e(classname, "dp = " + dp);

        float columnWidth ;
        // narrow screens: fit two columns
        if(dp < 360){
            // Takes 17 dp off the width before halving it. For example, 320 dp gives (320 - 17) /
            // 2 = 151.5 dp per column, which is converted back to pixels and rounded. At 360 dp
            // and above no column width is set here.
            columnWidth = (dp - 17)/2;
            columnWidth = Function.convertDpToPixel(columnWidth, getContext());
            Log.e(classname, "Math.round(px) = " + Math.round(columnWidth));
            galleryGridView.setColumnWidth(Math.round(columnWidth));
        }

    }

    void showAlbumListDialogToStartScan(){  //as when nothing is scanned we need to show the album list as this will be the first time
                    // Set before the dialog shows, so onResume picks the polling loader and
                    // wasTheScanInCompleteLastTime returns false.
                    scanStartedJustNowAndItMayNotBeDetectedYet = true;
                    DialogForAlbumSelectionForScan.getInstance(context, true).show(getSupportFragmentManager(), "TextPix");
    }



    /**
     * Fills the shared list with every scanned image, across all albums, whose recognized words
     * contain the query in any case. For example, the query "Bill" matches the words "electricity
     * bill due". Results are not sorted and follow the map's iteration order.
     */
    void showImagesHavingTheQueriedTextInAllTheScannedAlbums(String query) {

        Map<String, ArrayList<HashMap<String, String>>> pathsScanned;
        ArrayList<HashMap<String, String>> paths;
        DataStoreForGalleryImagesWithTextFound instForAllScannedImages;

        LoadGalleryCategoriesList.clear();

        instForAllScannedImages = DataStoreForGalleryImagesWithTextFound.getInstance(context);
        pathsScanned = instForAllScannedImages.getPaths();
        // The loop iterates a new HashMap copy, so changes to the map getPaths returned, such as
        // the loaders' removals, don't disturb it.
        pathsScanned = new HashMap<String, ArrayList<HashMap<String, String>>>(pathsScanned);

        Iterator pathsScannedIterator = pathsScanned.entrySet().iterator();

        while (pathsScannedIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry)pathsScannedIterator.next();  //each AlbumName
            paths = (ArrayList<HashMap<String, String>>)mapElement.getValue();
            int pathsCount = paths.size();
            for(int i=0;i<pathsCount;i++){
                String s = paths.get(i).get("words");
                // Both sides are lowercased, giving a case-insensitive substring match. An empty
                // query never gets here, because onQueryTextChange handles it first.
                if(s.toLowerCase().contains(query.toLowerCase())){
                    String path, albumName, timestamp,words;
                    words = paths.get(i).get("words");    // words
                    path = paths.get(i).get("path");    // path
                    timestamp = paths.get(i).get("timestamp"); // timestamp
                    albumName = paths.get(i).get("album_name"); // albumname

                    // For search entries the count slot is null and the words are filled in, the
                    // reverse of album entries.
                    HashMap<String, String> map = Function.mappingInbox(albumName, path, timestamp, Function.converToTime(timestamp), null, words);
                    LoadGalleryCategoriesList.add(map);
                }
            }
        }

        // The click handler is swapped to open previews, and the current adapter, which wraps this
        // same list, is told to redraw; no new adapter is made.
        OpenEachImageOnclickAfterLoadingInGridViewOfAllAlbumSearch();
        ((BaseAdapter) galleryGridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Any exception, including the interrupt from cancel(true), is logged and swallowed, so the
     * caller simply carries on early.
     */
    void sleepForSometime(int milliSecondTime){
        try {
            Thread.sleep(milliSecondTime);
        } catch (Exception e) {
            Log.e(classname,"Sleep exception");
        }
    }

    // true when no scan was started now, none is running, and images are still queued for scanning
    boolean wasTheScanInCompleteLastTime(){

        // Returns false right after a launch, so onCreate does not start the remaining-images
        // service twice.
        if ( ( scanStartedJustNowAndItMayNotBeDetectedYet == false)
                && (isAScanCurrentlyNotInProgress() == true)
                && ( ! (DSForAllGalleryImagesToBeScannedWithFGService.getInstance(getApplicationContext()).getPaths().isEmpty())) )

            return true;
        else
            return false;

    }

    /**
     * One-shot loader. It clears the list on the UI thread, builds one entry per album on a
     * background thread, then binds a fresh adapter and the album click handler back on the UI
     * thread.
     */
    class LoadGalleryCategories extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("MainActivity", "Loading gallery categories onPreExecute");
            // The list is cleared here, on the UI thread, before the background fill starts.
            LoadGalleryCategoriesList.clear();
        }

        protected String doInBackground(String... args) {
            Log.e("MainActivity", "Loading gallery categories doInBackground");
            loadGalleryCategoriesFromTheSharedPreferencesResult();
            return "";
        }

        protected void onPostExecute(String result) {
            setClickListenerForAlbum();
        }

        /**
         * Each album's first stored image supplies the cover path, timestamp and name, and the
         * album's list size gives the count. For example, an album with 12 scanned images becomes
         * one entry with noOfImages "12".
         */
        void loadGalleryCategoriesFromTheSharedPreferencesResult(){
            String path, albumName, timestamp,noOfImages;
            DataStoreForGalleryImagesWithTextFound instForAllScannedImages;

            instForAllScannedImages = DataStoreForGalleryImagesWithTextFound.getInstance(getContext());
            Map<String, ArrayList<HashMap<String, String>>> pathsScanned = instForAllScannedImages.getPaths();

            Iterator pathsScannedIterator = pathsScanned.entrySet().iterator();
            while (pathsScannedIterator.hasNext()) {
                Map.Entry mapElement = (Map.Entry)pathsScannedIterator.next();  //each AlbumName
                ArrayList<HashMap<String, String>> paths = (ArrayList<HashMap<String, String>>)mapElement.getValue();
                // Each album list must hold at least one image, because get(0) throws
                // IndexOutOfBoundsException on an empty list.
                path = paths.get(0).get("path");    // path
                timestamp = paths.get(0).get("timestamp"); // timestamp
                albumName = paths.get(0).get("album_name"); // albumname
                noOfImages = String.valueOf(paths.size());
                pathsScannedIterator.remove();  // once the album is listed it is removed from this map
                HashMap<String, String> map = Function.mappingInbox(albumName, path, timestamp, Function.converToTime(timestamp), noOfImages, null);
                LoadGalleryCategoriesList.add(map);
            }


            Log.e( "MainActivity","albumList.size() = " + LoadGalleryCategoriesList.size() );

            // Sorted on the timestamp key with MapComparator in "dsc" order, after all albums have
            // been added.
            Collections.sort(LoadGalleryCategoriesList, new MapComparator("timestamp", "dsc"));

        }

        // sets the adapter and a click listener for each album
        void setClickListenerForAlbum(){
            // A new adapter is bound to the filled list, and the click handler is reset here,
            // replacing any search-result handler.
            GalleryCategoriesAdapter galAdapter = new GalleryCategoriesAdapter(MainActivity.this, LoadGalleryCategoriesList);
            galleryGridView.setAdapter(galAdapter);
            // When user clicks on image/thumbnail . It opens and display images of that album
            galleryGridView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                final int position, long id) {
                            Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
                            intent.putExtra("name", LoadGalleryCategoriesList.get(position).get("album_name"));
                            startActivity(intent);
                        }
                    });
        }
    }


    /**
     * Polling loader. It binds the adapter once in onPreExecute, then loops on its background
     * thread, posting a UI-thread pass every second that merges newly stored albums into the list
     * and updates the progress bar, until it is cancelled.
     */
    private class LoadGalleryCategoriesWhileScanning extends AsyncTask<String, Void, String> {

        GalleryCategoriesAdapter adapter;
        /**
         * Set through setProgressBar; loadAlbumsWhileScanInProgress passes pb, the same bar that
         * initialiseProgressBar uses directly.
         */
        ProgressBar bar;

        void initialiseProgressBar(){
            pb.setVisibility(View.VISIBLE);
            // The maximum is the number of images queued for scanning. For example, 250 queued
            // images make 250 a full bar, which is compared against
            // scanImages.howManyImagesScanned.
            pb.setMax(((DSForAllGalleryImagesToBeScannedWithFGService.getInstance(getContext())).getPaths()).size());
        }

        public void setProgressBar(ProgressBar bar) {
            this.bar = bar;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            Log.e("MainActivity", "Loading gallery categories onPreExecute");

            initialiseProgressBar();

            // The adapter wraps the shared list itself, so later in-place set and add calls only
            // need notifyDataSetChanged.
            adapter = new GalleryCategoriesAdapter(MainActivity.this, LoadGalleryCategoriesList);
            galleryGridView.setAdapter(adapter);
            galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
                    intent.putExtra("name", LoadGalleryCategoriesList.get(position).get("album_name"));
                    startActivity(intent);
                }
            });
        }

        protected String doInBackground(String... args) {
            Log.e("MainActivity", "Loading gallery categories doInBackground");

            // Only cancellation ends this loop; the one-second sleep in each pass sets the polling
            // rate.
            while(isCancelled() == false  ) {
                // If the queue was empty when the bar was set up, its maximum is read again on
                // each pass until it is nonzero.
                if ( pb.getMax() == 0 )
                    pb.setMax(((DSForAllGalleryImagesToBeScannedWithFGService.getInstance(getContext())).getPaths()).size());

                reloadThisViewAsImagesGetScannedAndAddedToTheDS();
            }

            return "";
        }

        protected void onPostExecute(String result) {
            Collections.sort(LoadGalleryCategoriesList, new MapComparator("timestamp", "dsc"));
            pb.setVisibility(View.INVISIBLE);
            setClickListenerForAlbum();
        }

        // update the arraylist thats passed on to generate the view
        void reloadThisViewAsImagesGetScannedAndAddedToTheDS(){
            // The grid's list is filled on the UI thread, which also reads and clears it. While a
            // search is shown, the list holds its results, so the album reload is skipped.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isAllAlbumSearchInProgress == true) return;
                    loadGalleryCategoriesFromTheSharedPreferencesResult2();
                    adapter.notifyDataSetChanged();
                }
            });
            // The UI pass is only posted and not waited for; the background thread then sleeps for
            // one second.
            sleepForSometime(1000);
        }

        /**
         * Merges the store's albums into the list without clearing it. For example, if album
         * "Camera" sits at index 2 and now has 40 images, index 2 is overwritten with the new
         * entry and its tile stays in place. An album not yet listed is appended.
         */
        void loadGalleryCategoriesFromTheSharedPreferencesResult2(){

            String path, albumName, timestamp,noOfImages;
            DataStoreForGalleryImagesWithTextFound instForAllScannedImages;

            instForAllScannedImages = DataStoreForGalleryImagesWithTextFound.getInstance(getContext());
            Map<String, ArrayList<HashMap<String, String>>> pathsScanned = instForAllScannedImages.getPaths();

            //we load only one image for each Album, thus if an image of an existing album is loaded again , we replace that existing image. That we is handled by replacing its index if the it already exists here below
            Iterator pathsScannedIterator = pathsScanned.entrySet().iterator();
            while (pathsScannedIterator.hasNext()) {
                Map.Entry mapElement = (Map.Entry)pathsScannedIterator.next();  //each AlbumName
                ArrayList<HashMap<String, String>> paths = (ArrayList<HashMap<String, String>>)mapElement.getValue();
                path = paths.get(0).get("path");    // path
                timestamp = paths.get(0).get("timestamp"); // timestamp
                albumName = paths.get(0).get("album_name"); // albumname
                noOfImages = String.valueOf(paths.size());
                pathsScannedIterator.remove();  // once album is loaded on gallery then we will remove mthis album from this map
                // This must match the value IndexOfAlbum returns when an album is absent.
                int notFoundValue = 999;
                int index =  IndexOfAlbum(albumName);
                if ( index != notFoundValue ){   //meaning that an album with that Album name already exists. so we replace that index with the new values
                    HashMap<String, String> map = Function.mappingInbox(albumName, path, timestamp, Function.converToTime(timestamp), noOfImages, null);
                    LoadGalleryCategoriesList.set(index, map);
                }
                else {
                    HashMap<String, String> map = Function.mappingInbox(albumName, path, timestamp, Function.converToTime(timestamp), noOfImages, null);
                    LoadGalleryCategoriesList.add(map);
                }
            }
            int howManyImagesScanned = getHowManyImagesScannedSoFar();
            // Progress is set on every pass, and it reads 0 whenever no scan is running.
            bar.setProgress(howManyImagesScanned);

        }

        // sets the adapter and a click listener for each album
        void setClickListenerForAlbum(){
            // A new adapter on the same list replaces the one bound in onPreExecute.
            GalleryCategoriesAdapter galAdapter = new GalleryCategoriesAdapter(MainActivity.this, LoadGalleryCategoriesList);
            galleryGridView.setAdapter(galAdapter);
            // When user clicks on image/thumbnail . It opens and display images of that album
            galleryGridView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
                            intent.putExtra("name", LoadGalleryCategoriesList.get(position).get("album_name"));
                            startActivity(intent);
                        }
                    });
        }

        // returns the index of the album in the list, or 999 if it is not there
        int IndexOfAlbum(String albumName){
            int notFound = 999;
            // A linear scan that compares album_name exactly and case-sensitively; the first match
            // wins.
            for(int j=0;j<LoadGalleryCategoriesList.size();j++){
                String albumToCompare = LoadGalleryCategoriesList.get(j).get("album_name");
                if(albumToCompare.equals(albumName))
                    return j;
            }
            return notFound;
        }
    }

}
