/*
 * Streams an export list line by line as ExportFileEntry objects, parsing a line only when
 * nextElement is called; the caller checks hasMoreElements first and closes scanner when done.
 */
package com.milelix.shoebox.sync.upload;

import com.milelix.shoebox.cache.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Scanner;

/**
 * Reads an export list: one JSON media item a line, as the server's export_list sends it, with its
 * "size" in bytes and "duplicate" set for the copies that are not exported.
 */
public class ExportFileReader implements Enumeration<Object> {
    public Scanner scanner;

    public ExportFileReader(String path) throws FileNotFoundException {
        this.scanner = new Scanner(new File(path), "UTF-8");
    }

    @Override
    public boolean hasMoreElements() {
        return scanner.hasNextLine();
    }

    @Override
    public Object nextElement() {
        // nextLine throws when no line is left, so hasMoreElements must be checked first.
        return new ExportFileEntry(scanner.nextLine());
    }

    public static class ExportFileEntry {
        public MediaItem item;
        public boolean isDuplicate;
        public boolean isPhoto;
        public long size;

        ExportFileEntry(String line) {
            JSONObject json;
            try {
                json = new JSONObject(line);
            } catch (JSONException e) {
                // A line that is not valid JSON becomes an empty object, so its entry reads as a
                // non-duplicate of size 0 instead of ending the list.
                json = new JSONObject();
            }
            this.item = new MediaItem(json);
            this.isDuplicate = json.optBoolean("duplicate");
            this.isPhoto = !item.isVideo();
            this.size = json.optLong("size");
        }
    }
}
