package com.milelix.shoebox.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import com.milelix.shoebox.sync.queue.media.MediaFileFilter;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.sync.queue.media.ScanResult;
import com.milelix.shoebox.sync.queue.media.VideoFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds MediaFile and ScanResult views over either plain file system paths or Storage Access
 * Framework document URIs.
 */
public final class FileSources {

    public static MediaFile fromFile(File file) {
        return new FileSource(file);
    }

    /**
     * A path that parses as a single-document URI is read through DocumentFile; anything else is
     * treated as a file path. Name, timestamp and size are read once here and kept.
     */
    public static MediaFile fromPath(Context context, String path) {
        Uri uri = Uri.parse(path);

        if (DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            return new UriSource(
                    context,
                    documentFile.getName(),
                    uri,
                    documentFile.lastModified(),
                    false,
                    documentFile.length()
            );
        } else {
            return new FileSource(new File(path));
        }
    }

    /**
     * Tree URIs are listed through the documents provider; every other string is walked as a
     * directory.
     */
    public static ScanResult browserFor(Context context, String path) {
        Uri uri = Uri.parse(path);

        if (isTreeUri(uri)) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            return new FileSources.TreeUriBrowser(context, documentFile.getUri());
        } else {
            return new FileSources.FileTreeBrowser(new File(path));
        }
    }

    /**
     * A tree URI's path starts with "tree" followed by at least one more segment, e.g.
     * /tree/primary:DCIM gives ["tree", "primary:DCIM"]. Below API 21 nothing is treated as a
     * tree.
     */
    private static boolean isTreeUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= 21) {
            List<String> paths = uri.getPathSegments();
            return paths.size() >= 2 && "tree".equals(paths.get(0));
        }

        return false;
    }

    static final class FileTreeBrowser implements ScanResult {

        private File root;

        FileTreeBrowser(File root) {
            this.root = root;
        }

        @Override
        public boolean exists() {
            return root.exists();
        }

        @Override
        public List<MediaFile> list(MediaFileFilter filter) {
            return listFiles(filter, root);
        }

        /**
         * Recursively flattens the tree into a list of files only. A directory is descended into
         * only if the filter accepts it, so the filter sees directories as well as files.
         * listFiles returns null for an unreadable path or a non-directory, which gives an empty
         * list.
         */
        private List<MediaFile> listFiles(MediaFileFilter filter, File file) {
            File[] files = file.listFiles();
            if (files == null) {
                return Collections.emptyList();
            }

            List<MediaFile> results = new ArrayList<>(files.length);

            for (File child : files) {
                MediaFile mediaFile = FileSources.fromFile(child);

                // A null filter accepts everything.
                if (filter == null || filter.accept(mediaFile)) {
                    if (mediaFile.isFile()) {
                        results.add(mediaFile);
                    } else {
                        results.addAll(listFiles(filter, child));
                    }
                }
            }

            return results;
        }
    }

    /**
     * Every call goes straight to the file system, so results reflect the file at the moment of
     * the call.
     */
    static final class FileSource implements MediaFile, VideoFile {

        private File file;

        FileSource(File file) {
            this.file = file;
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public boolean isFile() {
            return file.isFile();
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public boolean isHidden() {
            return file.isHidden();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getPath() {
            return file.getAbsolutePath();
        }

        @Override
        public Uri getUri() {
            return Uri.parse(file.toURI().toString());
        }

        @Override
        public long getLastModified() {
            return file.lastModified();
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public InputStream openStream() throws FileNotFoundException {
            return new FileInputStream(file);
        }

        @Override
        public MediaExtractor createExtractor() throws IOException {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(file.getAbsolutePath());
            return extractor;
        }

        @Override
        public MediaMetadataRetriever createMetadataRetriever() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            return retriever;
        }

    }

    /**
     * Lists a Storage Access Framework tree through the content resolver rather than through file
     * paths.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static final class TreeUriBrowser implements ScanResult {

        private Context context;
        private Uri treeUri;

        TreeUriBrowser(Context context, Uri uri) {
            this.context = context;
            this.treeUri = uri;
        }

        @Override
        public List<MediaFile> list(MediaFileFilter filter) {
            return listChildren(filter, treeUri, true);
        }

        @Override
        public boolean exists() {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
            return documentFile.exists();
        }

        /**
         * The root is addressed by its tree document id and deeper levels by their own document
         * id. Both are resolved against the original tree URI. Any failure returns null, which the
         * caller treats as having no children.
         */
        private Uri buildChildrenUri(Uri uri, boolean treeUri) {
            try {
                String documentId = treeUri ? DocumentsContract.getTreeDocumentId(uri)
                        : DocumentsContract.getDocumentId(uri);

                return DocumentsContract.buildChildDocumentsUriUsingTree(
                        this.treeUri, documentId);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            return null;
        }

        private List<MediaFile> listChildren(MediaFileFilter filter, Uri uri, boolean treeUri) {
            List<MediaFile> results = new ArrayList<>();

            Uri childUri = buildChildrenUri(uri, treeUri);
            if (childUri == null) {
                return results;
            }

            Cursor cursor = null;
            // This order fixes the column indexes 0 to 4 read below.
            String[] projections = {
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE
            };

            try {
                cursor = context.getContentResolver().query(childUri, projections, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String documentId = cursor.getString(1);
                    long lastModified = cursor.getLong(2);
                    String mime = cursor.getString(3);
                    long size = cursor.getLong(4);

                    // The documents contract's directory MIME type marks folders.
                    boolean directory = mime.equals("vnd.android.document/directory");
                    Uri thisUri = DocumentsContract.buildDocumentUriUsingTree(this.treeUri, documentId);
                    UriSource file = new UriSource(context, name, thisUri, lastModified, directory, size);
                    // Rejected directories are not descended into.
                    if (filter != null && !filter.accept(file)) {
                        continue;
                    }
                    if (directory) {
                        // Child URIs carry a document id, not a tree id, hence false.
                        results.addAll(listChildren(filter, thisUri, false));
                    } else {
                        results.add(file);
                    }
                }
            } catch (Exception e) {
                // Any failure ends this level with whatever was already collected. The cursor is
                // closed in every case.
                AppUtils.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return results;
        }
    }

    /**
     * The name, timestamp, directory flag and size are snapshots taken at construction and are
     * never refreshed.
     */
    static final class UriSource implements MediaFile, VideoFile {

        private Context context;
        private String name;
        private Uri uri;
        private long lastModified;
        private boolean directory;
        private long size;

        UriSource(Context context, String name, Uri uri, long lastModified, boolean directory, long size) {
            this.context = context;
            this.name = name;
            this.uri = uri;
            this.lastModified = lastModified;
            this.directory = directory;
            this.size = size;
        }

        @Override
        public boolean exists() {
            // Always reports true; no provider lookup is made.
            return true;
        }

        @Override
        public boolean isFile() {
            return !directory;
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public boolean isHidden() {
            // A leading dot in the display name marks the entry as hidden.
            return name.startsWith(".");
        }

        @Override
        public String getName() {
            return name;
        }

        @SuppressLint("NewApi")
        @Override
        public String getPath() {
            // Special hack to use android constructed file paths if possible
            Uri uri = this.uri;

            // External storage document ids have the form "volume:relative/path". On the primary
            // volume this becomes a real path, e.g. "primary:DCIM/a.jpg" gives "<external
            // storage>/DCIM/a.jpg". Other volumes and providers fall back to the URI string.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");

                // split[0] is the external volume id
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }

            return uri.toString();
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public InputStream openStream() throws FileNotFoundException {
            return context.getContentResolver().openInputStream(uri);
        }

        @Override
        public MediaExtractor createExtractor() throws IOException {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(context, uri, null);
            return extractor;
        }

        @Override
        public MediaMetadataRetriever createMetadataRetriever() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            return retriever;
        }

    }

}
