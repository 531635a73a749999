/*
 * Decodes an image file into a full-resolution ARGB_8888 bitmap with one shared options object,
 * then reads the file's EXIF orientation tag and passes both to the nested rotator. The rotator
 * builds a rotate or mirror matrix for that tag and returns a transformed copy, or the same bitmap
 * when no transform applies. If EXIF reading throws IOException, the decoded bitmap is returned
 * unrotated.
 */
package com.alreno.arplanlite.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Класс загрузки изображения из файла с предиствием декодирования
 */
public class BitmapLoader {

    /**
     * One instance is shared by every call, so changing a field here changes all later decodes.
     */
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPurgeable = true;
        decodeOptions.inScaled = true;
        decodeOptions.inMutable = true;
        // A sample size of 1 keeps every source pixel, with no downscaling on decode.
        decodeOptions.inSampleSize = 1;
    }

    /**
     * Загрузка изображения из файла с поворотом по EXIF-ориентации.
     * @param path - путь к файлу.
     * @return изображение из файла.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path,decodeOptions);

        try {
            ExifInterface ei = new ExifInterface(path);
            // A file with no orientation tag yields ORIENTATION_UNDEFINED, which falls to the
            // default branch and comes back unchanged.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            bitmap = BitmapRotator.rotateByOrientation(bitmap, orientation);
        } catch (IOException e) { e.printStackTrace(); }

        return bitmap;
    }

    public static class BitmapRotator {

        /** Turns and mirrors the bitmap upright for an ExifInterface.ORIENTATION_* value. */
        public static Bitmap rotateByOrientation(Bitmap bitmap, int orientation) {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose is built as a 90-degree rotation followed by a horizontal mirror;
                // transverse below uses -90 instead.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                default: return bitmap;
            }
            // The matrix is applied to the full bitmap with filtering on; the result is a new
            // bitmap.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }
}
