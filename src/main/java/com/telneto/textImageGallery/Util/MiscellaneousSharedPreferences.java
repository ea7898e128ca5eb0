/*
 * Static helpers that keep three small values in private SharedPreferences files: a one-time
 * ripple flag, a gallery preview swipe string and a last-scanned-image timestamp string. Each
 * method reopens its named file from the given Context and keeps the handle in a static field, so
 * no setup call is needed first. Writes use commit, which saves synchronously before returning.
 * Reads return "0" when nothing has been saved yet.
 */
package com.telneto.textImageGallery.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class MiscellaneousSharedPreferences {
	
	/*******************************************************************************************************************************************
	 * 
	 * This class is used to store and retrieve information from Shared Preferences
	 * 
	 * ****************************************************************************************************************************************/
   
	//Shared Preference to store and retrieve gallery info
	private static SharedPreferences sharedPreferenceForGalleryPreviewSwipe;
	//Shared Preferences to store and retrieve last scanned image info
	private static SharedPreferences sharedPreferenceForLastScannedImageTimeStamp;
	//Shared Preferences for ripple animation
	private static SharedPreferences sharedPreferenceRippleShown;
	
	/**
	 * Returns true only on the first call for the stored data: the flag defaults to true and is
	 * then committed as false, so the first call gives true and every later call gives false.
	 */
	public static boolean showRippleForTheFirstTime(Context context){
		sharedPreferenceRippleShown=context.getSharedPreferences("RIPPLE_SHOWN", Context.MODE_PRIVATE);
		if(sharedPreferenceRippleShown.getBoolean("album_ripple", true)){
			sharedPreferenceRippleShown.edit().putBoolean("album_ripple", false).commit();
		return true;}
			else
		return false;
	}
	
	public static String getGalleryPreviewSwipeData(Context context){
	sharedPreferenceForGalleryPreviewSwipe=context.getSharedPreferences("GALLERY_PREVIEW_SWIPE_DATA", Context.MODE_PRIVATE);
	return sharedPreferenceForGalleryPreviewSwipe.getString("gallery_preview_swipe_data", "0");	
	}
	/**
	 * Shares its file and key with setlastScannedImageTimeStamp; the value is held as a String, so
	 * callers must parse it before comparing times.
	 */
	public static String getlastScannedImageTimeStamp(Context context)
	{	
	sharedPreferenceForLastScannedImageTimeStamp=context.getSharedPreferences("LAST_SCANNED_IMAGE_TIMESTAMP", Context.MODE_PRIVATE);
	return sharedPreferenceForLastScannedImageTimeStamp.getString("last_scan_image_timestamp", "0");
	}
	public static void setGalleryPreviewSwipeData(Context context, String GalleryPreviewSwipeData){
		sharedPreferenceForGalleryPreviewSwipe=context.getSharedPreferences("GALLERY_PREVIEW_SWIPE_DATA", Context.MODE_PRIVATE);
		sharedPreferenceForGalleryPreviewSwipe.edit().putString("gallery_preview_swipe_data", GalleryPreviewSwipeData).commit();
	}
	public static void setlastScannedImageTimeStamp(Context context,String timeStamp)
	{
	sharedPreferenceForLastScannedImageTimeStamp=context.getSharedPreferences("LAST_SCANNED_IMAGE_TIMESTAMP", Context.MODE_PRIVATE);
	sharedPreferenceForLastScannedImageTimeStamp.edit().putString("last_scan_image_timestamp", timeStamp).commit();
	}

	
}
