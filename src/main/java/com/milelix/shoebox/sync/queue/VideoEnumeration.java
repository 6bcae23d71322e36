/*
 * Selects the directories and video files that a video enumeration accepts, through a VideoFilter
 * passed to FileEnumeration, and hands items back typed as VideoFile. Directories pass when they
 * are visible and not one of four excluded app paths, which are the photo filter's three plus the
 * video temp directory. Files pass when they are visible, at least 1024 bytes and end in a listed
 * extension. The paths are read once, when the class initializes.
 */
package com.milelix.shoebox.sync.queue;

import android.content.Context;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.queue.media.MediaFileFilter;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.sync.queue.media.VideoFile;

import java.util.Locale;

public final class VideoEnumeration extends FileEnumeration {

    public VideoEnumeration(Context context, String[] paths) {
        super(context, paths, new VideoFilter());
    }

    public final VideoFile nextFile() {
        // The cast throws ClassCastException if the inherited nextItem returns something that is
        // not a VideoFile.
        return (VideoFile) super.nextItem();
    }

    @Override
    public final Object nextElement() {
        // This makes the same cast as nextFile, so callers that enumerate get the same check even
        // though the declared return type is Object.
        return (VideoFile) super.nextItem();
    }

    public final static class VideoFilter implements MediaFileFilter {

        private final static String videoTempDir;
        private final static String shoeboxPicturesDir;
        private final static String sharedPicturesDir;
        private final static String picturesCachePath;
        /**
         * Entries are matched as suffixes with no dot, so short ones such as "dl", "wm" and "qt"
         * accept any name that ends in those letters.
         */
        private static final String[] videoExtensions = {"3gpp", "3gp", "3g2", "dl", "dif", "dv", "fli", "m4v", "mpeg", "mpg", "mpe",
                "mp4", "vob", "qt", "mov", "mxu", "lsf", "lsx", "mng", "asf", "asx", "wm", "wmv", "wmx", "wvx", "avi"};

        static {
            videoTempDir = AppUtils.getVideoTempDir();
            shoeboxPicturesDir = AppUtils.getShoeboxPicturesDir();
            sharedPicturesDir = AppUtils.getSharedPicturesDir();
            picturesCachePath = AppUtils.getPicturesCachePath();
        }

        /**
         * @param file
         * @return true if the file is a visible video file of at least 1 KB
         */
        public static boolean isVideoCandidate(MediaFile file) {
            // The size bound is inclusive: a 1024-byte file passes and a 1023-byte file is
            // rejected.
            return (file.isFile() && !file.isHidden() && (file.getSize() >= 1024) && hasVideoExtension(file));
        }

        /**
         * @param file
         * @return true if the file is a visible directory outside the excluded paths
         */
        public static boolean isPhotoCandidate(MediaFile file) {
            return (file.isDirectory() && !file.isHidden() && !isExcludedPath(file));
        }

        public static boolean isExcludedPath(MediaFile filePath) {
            String fileDir = filePath.getPath();
            // Paths are compared by exact string equality on the full path, so subdirectories of
            // these paths are not matched.
            return (videoTempDir.equals(fileDir)) || (shoeboxPicturesDir.equals(fileDir)) || (sharedPicturesDir.equals(fileDir))
                    || (picturesCachePath.equals(fileDir));
        }

        public static boolean hasVideoExtension(MediaFile filePath) {
            String filePathLower = filePath.getName();
            if (filePathLower == null) {
                // A nameless file counts as having a video extension, which leaves size and
                // visibility to decide.
                return true;
            }
            filePathLower = filePathLower.toLowerCase(Locale.getDefault());
            for (String ext : videoExtensions) {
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
                return isVideoCandidate(file);
            }
            return false;
        }
    }

}
