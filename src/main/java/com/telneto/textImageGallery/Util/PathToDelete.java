/*
 * Mutable holder that pairs an image path with an album name; both fields stay null until their
 * setters are called.
 */
package com.telneto.textImageGallery.Util;

public class PathToDelete {

	private String imagePath;
	private String album_name;

	public String getAlbum_name() {
		return album_name;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setAlbum_name(String album_name) {
		this.album_name = album_name;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	
}
