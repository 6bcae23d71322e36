/*
 * Part of the local server that stands in for the app's servers (see LocalServer): the image
 * host's resizing of uploaded photos, with java.awt and ImageIO, and the reading of their EXIF
 * with metadata-extractor.
 */
package com.milelix.shoebox.server;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.milelix.shoebox.server.ServerData.Media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class Images {
    private Images() {
    }

    /** {width, height}, or {0, 0} when the bytes do not decode. */
    static int[] size(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image != null ? new int[]{image.getWidth(), image.getHeight()} : new int[]{0, 0};
        } catch (IOException | RuntimeException e) {
            return new int[]{0, 0};
        }
    }

    /** Sets the photo's camera make, model, ISO and GPS position from its EXIF, null where the bytes carry none. */
    static void readExif(Media m, byte[] bytes) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(bytes));
            ExifIFD0Directory camera = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory shot = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            GpsDirectory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            GeoLocation place = gps != null ? gps.getGeoLocation() : null;
            m.make = camera != null ? camera.getString(ExifIFD0Directory.TAG_MAKE) : null;
            m.model = camera != null ? camera.getString(ExifIFD0Directory.TAG_MODEL) : null;
            m.iso = shot != null ? shot.getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) : null;
            m.latitude = place != null ? place.getLatitude() : null;
            m.longitude = place != null ? place.getLongitude() : null;
        } catch (ImageProcessingException | IOException e) {
            // bytes that are no image with EXIF leave the photo without camera and place
        }
    }

    /** A JPEG no larger than maxSide pixels (and maxBytes when above 0), or null when the bytes do not decode. */
    static byte[] scaled(byte[] bytes, int maxSide, int maxBytes) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
            if (source == null) {
                return null;
            }
            double scale = Math.min(1.0, (double) maxSide / Math.max(source.getWidth(), source.getHeight()));
            int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            byte[] jpeg = null;
            for (float quality = 0.85f; jpeg == null || (maxBytes > 0 && jpeg.length > maxBytes && quality > 0.2f); quality -= 0.15f) {
                jpeg = jpeg(target, quality);
            }
            return jpeg;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
