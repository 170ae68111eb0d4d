/*
 * Filename filter used by FileDeleteTask to pick thumbnails. It accepts any name containing
 * "_thumbnail" in any letter case, e.g. "AB12_Thumbnail.jpg".
 */
package com.norteren.mediapocket.app.tasks;

import java.io.File;
import java.io.FilenameFilter;

class ThumbnailFileFilter implements FilenameFilter{
    final FileDeleteTask owner;

    ThumbnailFileFilter(FileDeleteTask ownerArgument){
        owner = ownerArgument;
    }

    @Override
    public boolean accept(File directory, String fileName) {

        return fileName.toLowerCase().contains("_thumbnail");
    }
}
