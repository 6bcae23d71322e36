/*
 * Serves a captioned copy of the currently selected photo to other apps. A content URI whose
 * single path segment is the hex hashCode of the selected photo key is resolved by loading the
 * photo bytes. A translucent band with the app logo and the URI's title and subtitle query values
 * is then drawn over the bottom of the photo. The result is encoded as JPEG and saved in the
 * shared pictures folder. openFile returns a read-only descriptor to that file, query describes
 * it, insert, delete and update change nothing, and every type is reported as image/jpeg.
 */
package com.milelix.shoebox.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.FileSources;
import com.milelix.shoebox.sync.ShoeboxSyncService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Content provider to make photos available to apps for sharing
 * Images are returned via ParcelFileDescriptor.
 */
public class PhotoContentProvider extends ContentProvider {
    private static final String TAG = "PhotoContentProvider";

    /**
     * Filled in onCreate with one pattern, and match code 1 is the only URI shape resolvePhotoPath
     * accepts.
     */
    private UriMatcher uriMatcher;

    public static String getAuthority(Context context) {
        String Authority = AppUtils.getStringRes(context, R.string.photo_content_provider_authority);
        return Authority;
    }

    /**
     * Measures displayText with the shared paint at the given font and size, then restores the
     * paint's previous typeface and size so later drawing is unaffected. Null text yields an empty
     * Rect of height 0, and an exception while measuring yields null.
     */
    private static Rect measureText(Paint textPaint, Typeface textFont, float desiredTypeSize, String displayText) {
        Typeface tb = textPaint.getTypeface();
        float r = textPaint.getTextSize();
        Rect bounds = new Rect();
        Rect result = bounds;
        if (displayText == null) return result;
        try {
            textPaint.setTypeface(textFont);
            textPaint.setTextSize(desiredTypeSize);
            textPaint.getTextBounds(displayText, 0, displayText.length(), bounds);
        } catch (Exception e) {
            result = null;
        } finally {
            textPaint.setTypeface(tb);
            textPaint.setTextSize(r);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String photoContentAuthority = getAuthority(getContext());
        // The "*" pattern matches exactly one path segment of any text under the authority; URIs
        // with more or fewer segments don't match.
        uriMatcher.addURI(photoContentAuthority, "*", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String photoFile = resolvePhotoPath(getContext(), uri);
        // The mode argument is ignored, and the file is always opened read-only.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(photoFile), ParcelFileDescriptor.MODE_READ_ONLY);
        return fd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String photoFile = null;
        MatrixCursor mc = null;
        // With no projection given, all four columns this method knows are returned.
        if (projection == null)
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE };
        try {
            photoFile = resolvePhotoPath(getContext(), uri);
            File file = new File(photoFile);
            // The cursor is created after the path is resolved, so a resolution failure leaves mc
            // null and null is returned.
            mc = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].compareToIgnoreCase(OpenableColumns.DISPLAY_NAME) == 0) {
                    // The display name is fixed and is not taken from the file or the title.
                    String filename = "photo";
                    values[i] = filename;
                }
                else
                if (projection[i].compareToIgnoreCase(OpenableColumns.SIZE) == 0) {
                    long size = file.length();
                    values[i] = size;
                }
                else
                if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.DATA) == 0) {
                    // The File object itself is stored; MatrixCursor returns its toString form
                    // when the column is read as a string.
                    values[i] = file;
                }
                else
                if (projection[i].compareToIgnoreCase(MediaStore.MediaColumns.MIME_TYPE) == 0) {
                    values[i] = "image/jpeg";
                }
            }
            // The cursor has exactly one row, and any requested column not matched above stays
            // null.
            mc.addRow(values);
        }
        catch (Exception e) {
            photoFile = null;
            new StringBuilder("photo-content: photo query error - ").append(photoFile).append("; ").append(e.getMessage());
        }
        return mc;
    }

    @Override
    public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String s, String[] strings) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] strings) { return 0; }

    private String resolvePhotoPath(Context context, Uri uri) throws FileNotFoundException
    {
        String photoFile = null;
        if (uriMatcher.match(uri) == 1) {
            try {
                // The key comes from the explicitly selected photo, or else from the previous set
                // at the selected index, where -1 means nothing is selected.
                String userName = ShoeboxData.getSelectedPhotoKey();
                if (userName == null) {
                    PhotoSet previousSet = ShoeboxData.getPreviousSet();
                    int selectedIndex = ShoeboxData.getSelectedIndex();
                    if (previousSet != null && selectedIndex != -1) {
                        userName = previousSet.getPhotoKey(selectedIndex);
                    }
                }
                String getPath = null;
                if (userName != null && userName != null) {
                    // The URI token is the key's String.hashCode in lowercase hex, for example 255
                    // gives "ff" and -1 gives "ffffffff"; a token for any other photo fails the
                    // request.
                    getPath = Integer.toHexString(userName.hashCode());
                }
                String photoToken = uri.getLastPathSegment(); // <photo-hash>;
                if (userName == null || getPath == null || !getPath.equals(photoToken)) {
                    throw new FileNotFoundException("invalid photo request");
                }
                String photoTitle = uri.getQueryParameter("title");
                String photoInfo = uri.getQueryParameter("subtitle");
                PhotoCache pc = PhotoCache.getInstance(context);
                String cachedFile = "photo-" + getPath + ".jpg";
                byte[] imageData;
                // A saved copy named photo-token.jpg in the images directory is preferred;
                // otherwise the FULLSCREEN size comes from PhotoCache.
                File imageFile = new File(AppUtils.getImagesDir(context) + File.separatorChar + cachedFile);
                if (imageFile.exists()) {
                    imageData = AppUtils.readBytes(FileSources.fromFile(imageFile));
                } else {
                    imageData = pc.getPhotoBytes(userName, PhotoSize.FULLSCREEN);
                }
                // A key still pending in PhotoCache is refused even when bytes were found.
                if (imageData == null || pc.isPending(userName)) {
                    throw new FileNotFoundException("src photo data not found");
                }
                Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                // The output has the source's width, height and config, so rectL is always 0 and
                // the copy below is one to one.
                Bitmap modifiedBitmap = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), photoBitmap.getConfig());
                Bitmap blendImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_white);
                Typeface typeFontBase = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Light.ttf");
                Typeface typeFontBold = Typeface.create(typeFontBase, Typeface.BOLD);
                Paint paintFill = new Paint();
                paintFill.setAntiAlias(true);
                int ptX = 0, ptY = 0;
                // copy src photo into center of dst photo
                int canvasWidth = modifiedBitmap.getWidth();
                int canvasHeight = modifiedBitmap.getHeight();
                int photoWidth = photoBitmap.getWidth();
                int rectL = (photoWidth <= canvasWidth) ? 0 : ((photoWidth - canvasWidth) / 2);
                int rectR = rectL + canvasWidth;
                int rectT = 0;
                int rectB = rectT + canvasHeight;
                // compute draw area
                int blockTop = rectT + (int) (canvasHeight * 0.87 + 0.5);
                int blockHeight = (int) (canvasHeight * 0.13 + 0.5);
                // compute logo and text area margins
                int logoLeftMargin = (int) (canvasWidth * 0.04 + 0.5);
                int drawAreaWidth = canvasWidth - (logoLeftMargin * 2);
                int drawAreaHeight = blockHeight - ((int) (blockHeight * 0.2 + 0.5) * 2);
                // compute logo area
                // compute scaled logo size, using largest scale factor to fit
                float scaleFactor = !(blendImage.getWidth() > drawAreaWidth || blendImage.getHeight() > drawAreaHeight) ? 1 : Math.max((float) blendImage.getWidth() / drawAreaWidth, (float) blendImage.getHeight() / drawAreaHeight);
                int logoWidth = (int) (blendImage.getWidth() / scaleFactor + 0.5);
                int logoHeight = (int) (blendImage.getHeight() / scaleFactor + 0.5);
                // The logo is centred vertically in the whole band: 104 - 62 = 42, so logoT = 696
                // + 21 = 717.
                int logoPadding = blockHeight - logoHeight;
                int logoL = ptX + logoLeftMargin;  // left rect coord
                int logoT = blockTop + (logoPadding / 2); // top rect coord
                int logoR = logoL + logoWidth;     // right rect coord
                int logoB = logoT + logoHeight;    // bottom rect coord
                // compute rect for text
                float titleCharSize = blockHeight * 0.30f; // text size for title
                float infoCharSize = blockHeight * 0.24f;  // text size for info
                int linePadding = (int) (blockHeight * 0.06 + 0.5);  // padding between 2 text lines
                Rect expectTitle = measureText(paintFill, typeFontBase, titleCharSize, photoTitle);
                Rect expectInfo = measureText(paintFill, typeFontBase, infoCharSize, photoInfo);
                // A null title or subtitle measures as an empty Rect and adds 0 to the height; a
                // measuring failure gives null, and the resulting exception is caught below and
                // fails the request.
                int textHeight = expectTitle.height() + linePadding + expectInfo.height();
                int textPadding = blockHeight - textHeight;
                int textT = blockTop + (textPadding / 2);
                // The text starts one margin to the right of the logo.
                int textL = logoR + logoLeftMargin;
                // Rect.top from getTextBounds is negative (above the baseline), so subtracting it
                // puts the tops of the title glyphs at textT; the subtitle baseline sits one title
                // height plus linePadding lower, adjusted by the subtitle's own top.
                int baseL = textT - expectTitle.top;
                int baseR = textT + linePadding + expectTitle.height() - expectInfo.top;
                // render into bitmap modified photo
                {
                    Canvas canvas = new Canvas(modifiedBitmap);
                    // copy src photo into dst photo
                    canvas.drawBitmap(photoBitmap, new Rect(ptX + rectL, ptY + rectT, ptX + rectR, ptY + rectB),
                                      new Rect(ptX, ptY, ptX + canvasWidth, ptY + canvasHeight), paintFill);
                    // draw translucent transparent panel
                    boolean drawAdds = (blendImage != null && photoTitle != null)? true : false;
                    // The band, logo and text are drawn only when there is a title; without one
                    // the output is the plain copy.
                    if (drawAdds) {
                        paintFill.setColor(Color.TRANSPARENT);
                        // Color.TRANSPARENT is zero in every channel, so alpha 153 gives a black
                        // band at 153/255, which is 60 percent opacity.
                        paintFill.setAlpha(153);
                        canvas.drawRect(new Rect(ptX, ptY + blockTop, ptX + canvasWidth, ptY + blockTop + blockHeight), paintFill);
                    }
                    // draw bitmap logo
                    if (drawAdds) {
                        paintFill.setColor(Color.WHITE);
                        // Full alpha keeps the logo from being faded by the band's alpha, which
                        // would otherwise remain on the paint.
                        paintFill.setAlpha(255);
                        canvas.drawBitmap(blendImage,
                                          new Rect(ptX, ptY, ptX + blendImage.getWidth(), ptY + blendImage.getHeight()),
                                          new Rect(ptX + logoL, ptY + logoT, ptX + logoR, ptY + logoB), paintFill);
                    }
                    // draw text line1
                    if (drawAdds) {
                        paintFill.setColor(Color.WHITE);
                        paintFill.setTypeface(typeFontBase);
                        paintFill.setTextSize(titleCharSize);
                        canvas.drawText(photoTitle, textL, baseL, paintFill);
                    }
                    // draw text line2
                    if (drawAdds && photoInfo != null) {
                        paintFill.setColor(Color.WHITE);
                        paintFill.setTypeface(typeFontBase);
                        paintFill.setTextSize(infoCharSize);
                        canvas.drawText(photoInfo, textL, baseR, paintFill);
                    }
                }
                // saved in jpeg format
                byte[] photoBinary;
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Encoded as JPEG at quality 90.
                    modifiedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    photoBinary = baos.toByteArray();
                }
                if (photoBinary == null) {
                    throw new FileNotFoundException("dst photo data not found");
                }
                // The output name joins the token with "wc" when a title was given and "nc"
                // without one, so the captioned and plain versions of a photo are separate files.
                String dstFile = (photoTitle != null) ? "wc" : "nc";
                dstFile = AppUtils.getSharedPicturesDir() + File.separatorChar + getPath + dstFile + ".jpg";
                // savePhoto leaves an existing file untouched, so a repeat request with the same
                // token and caption mode returns the earlier file.
                if (!savePhoto(getContext(), dstFile, photoBinary)) {
                    throw new FileNotFoundException("error preparing photo");
                }
                photoFile = (photoFile == null) ? dstFile : photoFile;
            } catch (Exception e) {
                // Every failure inside the matched branch, including the FileNotFoundExceptions
                // above, lands here and nulls photoFile, so it surfaces as the "error photo
                // unavailable" exception below.
                new StringBuilder("photo-content: error while looking up photo: ").append(e);
                photoFile = null;
            }
        } else {
            throw new FileNotFoundException("invalid photo uri");
        }
        if (photoFile == null) {
            throw new FileNotFoundException("error photo unavailable");
        }
        return photoFile;
    }

    private boolean savePhoto(Context context, String filename, byte[] photoData) {
        // An existing file counts as success and is not rewritten or rescanned.
        if (new File(filename).exists()) {
            return true;
        }
        boolean success = false;
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(photoData);
            fos.close();
            // The path is recorded through both ShoeboxSyncService calls before the media scan.
            ShoeboxSyncService.markFilenameSent(context, filename);
            ShoeboxSyncService.markFilenameScreenSent(context, filename);
            // Scanning adds the JPEG to the media store, and the completion callback does nothing.
            MediaScannerConnection.scanFile(context, new String[] { filename },
                                            new String[] {"image/jpeg"},
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                }
                                            }
            );
            success = true;
        } catch (Exception e) {
            // A write or scan failure returns false, which resolvePhotoPath turns into a
            // FileNotFoundException.
            new StringBuilder("photo-content: error saving photo: ").append(e.getMessage());
        }
        return success;
    }
}
