/*
 * Accepts files whose names contain _thumbnail in any letter case, such as Photo_THUMBNAIL.jpg,
 * whatever the directory.
 */
package com.norteren.mediapocket.app.activity;

import java.io.File;
import java.io.FilenameFilter;

class ThumbnailFilenameFilter implements FilenameFilter{
	
	TabNavigation navigation;
	ThumbnailFilenameFilter(TabNavigation navigation){
		this.navigation = navigation;
	}
    @Override
    public boolean accept(File dir, String name) {
            return name.toLowerCase().contains("_thumbnail");
    }

}
