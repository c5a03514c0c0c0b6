/*
 * Finds a device's photo file by IMEI and decodes it, either at full size or scaled down by powers
 * of two to fit a pixel budget. Both getPhoto variants build the same file path through
 * getPhotoPath.
 */
package com.solvavia.tracker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvavia.tracker.MyApplication;

import java.io.File;

/**
 * Device photos are stored as <imei>.jpg in the "photos" folder of the app's files directory.
 */
public class PhotoUtils {

    /**
     * The folder is created if missing, so callers can write into it at once.
     */
    public static String getPhotoPath() {
        // mkdirs does nothing when the folder already exists.
        File dir = new File(MyApplication.getInstance().getFilesDir(), "photos");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * null when there is no photo for the imei.
     */
    public static Bitmap getPhoto(String imei) {
        File file = new File(getPhotoPath(), imei + ".jpg");
        if (!file.exists()) {
            return null;
        }
        // decodeFile returns null when the file cannot be decoded, so null can also mean an
        // unreadable file.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decoded at a power-of-two reduction so that it holds at most about maxPixels pixels
     * (6400 is 80 x 80); null when there is no photo.
     */
    public static Bitmap getPhoto(String imei, int maxPixels) {
        File file = new File(getPhotoPath(), imei + ".jpg");
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // E.g. 640 x 480 = 307200 pixels with maxPixels 6400: the size 2 gives 76800, 4 gives
        // 19200, 8 gives 4800, so the loop stops at 8 and the image decodes to about 80 x 60. The
        // long casts keep the product from overflowing int.
        while ((long) options.outWidth * options.outHeight / ((long) sampleSize * sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the chosen reduction.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
