/*
 * Selects the directories and image files that a photo enumeration accepts, by giving
 * FileEnumeration a PhotoFilter. accept sends directories to isPhotoCandidate and regular files to
 * isImageCandidate, and rejects anything else. The excluded directory paths are read from AppUtils
 * once, into static fields that every filter instance shares.
 */
package com.milelix.shoebox.sync.queue;

import android.content.Context;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.queue.media.MediaFileFilter;
import com.milelix.shoebox.sync.queue.media.MediaFile;

import java.util.Locale;

public final class PhotoEnumeration extends FileEnumeration {

    public PhotoEnumeration(Context context, String[] path) {
        super(context, path, new PhotoFilter());
    }

    public final static class PhotoFilter implements MediaFileFilter {

        /**
         * The static block fills these once, when the class initializes, so a path that AppUtils
         * would report differently later is not seen.
         */
        private final static String shoeboxPicturesDir;
        private final static String sharedPicturesDir;
        private final static String picturesCachePath;
        private static final String[] imageExtensions = {"jpg", "jpeg", "png"};

        static {
            shoeboxPicturesDir = AppUtils.getShoeboxPicturesDir();
            sharedPicturesDir = AppUtils.getSharedPicturesDir();
            picturesCachePath = AppUtils.getPicturesCachePath();
        }

        /**
         * @param file
         * @return true if the file is a visible directory outside the excluded paths
         */
        public static boolean isPhotoCandidate(MediaFile file) {
            return (file.isDirectory() && !file.isHidden() && !isExcludedPath(file));
        }

        /**
         * @param file
         * @return true if the file is a visible image file larger than 5 KB and smaller than 20 MB
         */
        public static boolean isImageCandidate(MediaFile file) {
            long fileSize = file.getSize();
            // Both size bounds are exclusive: 5 * 1024 = 5120 and 20 * 1024 * 1024 = 20971520
            // bytes, so a 5120-byte file is rejected and a 5121-byte one passes.
            return (file.isFile() && !file.isHidden() && (fileSize > 5 * 1024) && (fileSize < 20 * 1024 * 1024) && hasImageExtension(file));
        }

        /**
         * Checks whether the file is in one of the excluded paths
         *
         * @param file
         * @return
         */
        public static boolean isExcludedPath(MediaFile file) {
            String fileDir = file.getPath();
            // Paths are compared by exact string equality on the whole path, so a subdirectory of
            // an excluded directory does not match here.
            return (shoeboxPicturesDir.equals(fileDir)) || (sharedPicturesDir.equals(fileDir)) || (picturesCachePath.equals(fileDir));
        }

        public static boolean hasImageExtension(MediaFile file) {
            String filePathLower = file.getName();
            if (filePathLower == null) {
                // A file with no name counts as having an image extension, which leaves the other
                // checks to decide.
                return true;
            }
            filePathLower = filePathLower.toLowerCase(Locale.getDefault());
            for (String ext : imageExtensions) {
                // Extensions are matched as plain suffixes with no dot, so "IMG.JPG" becomes
                // "img.jpg" and matches "jpg", and so does a name like "notjpg".
                if (filePathLower.endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final boolean accept(MediaFile file) {
            if (file.isDirectory()) {
                return isPhotoCandidate(file);
            } else if (file.isFile()) {
                return isImageCandidate(file);
            }
            return false;
        }

    }

}
