package com.alreno.arplanlite.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

import com.alreno.arplanlite.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Consolidates file and directory operations.
 * Provides a simplified, consistent API for common file tasks.
 */
public class FileUtils {

    /**
     * Ensures a directory exists, creating it if necessary.
     * @param path Directory path
     * @return The File object for the directory
     */
    public static File ensureDirectory(String path) {
        // The result of mkdirs is ignored, so the returned directory may not exist if creation
        // failed.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Creates a dated folder within a parent directory.
     * @param parentPath Parent directory path (with trailing slash)
     * @param prefix Folder name prefix
     * @return Path of the created folder
     */
    public static String createDatedFolder(String parentPath, String prefix) {
        // parentPath is concatenated as is and must end with a separator. The returned path also
        // ends with '/'.
        String fullPath = parentPath + findFreeFolderName(parentPath, prefix) + "/";
        ensureDirectory(fullPath);
        return fullPath;
    }

    /**
     * Writes a bitmap to a file path as JPEG.
     * @param bitmap Bitmap to write
     * @param filePath Full file path including filename
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, String filePath) {
        try {
            // Quality 100 is the JPEG maximum. Failures are only logged, so callers cannot tell
            // whether the file was written.
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("TEST", "Error of writing image data to folder: " + filePath);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("TEST", "Error of writing image data to folder: " + filePath);
            e.printStackTrace();
        }
        if (AppSettings.debugLogging) Log.e("TEST", "writeImageToStorage end");
    }

    /**
     * Recursively deletes a file or directory.
     * @param fileOrDirectory File or directory to delete
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null) return; // Null check to prevent NPE
        if (!fileOrDirectory.exists()) return; // Path doesn't exist - nothing to do

        if (fileOrDirectory.isDirectory()) {
            // Children go first because a non-empty directory cannot be deleted. Delete results
            // are ignored, so a partial failure leaves entries behind.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Copies a file to a new location.
     * @param src Source file
     * @param dst Destination file
     * @return true if copy succeeded
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing dst is truncated and overwritten.
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            // The finally block runs before this returns. A close failure is only logged and true
            // still stands.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            AppSettings.logError("TEST", "Failed to copy file to new location", e);
        }finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
                AppSettings.logError("TEST", "Failed to close input stream", e);
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                AppSettings.logError("TEST", "Failed to close output stream", e);
            }
        }
        return false;
    }

    /**
     * Copies a file to a new path.
     * @param srcFile Source file path
     * @param dstPath Destination file path
     * @return true if copy succeeded
     */
    public static boolean copyFileToPath(File srcFile, String dstPath) {
        // A missing source returns false without creating dst.
        if (!srcFile.exists()) return false;
        return copyFile(srcFile, new File(dstPath));
    }

    /**
     * Returns a name only and creates nothing. Two calls within the same minute, made before
     * either folder exists, get the same name.
     */
    @SuppressLint("SimpleDateFormat")
    public static String findFreeFolderName(String path, String beginStr) {
        // Find a free folder name

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Minute resolution: the pattern gives names containing spaces, dots and a colon.
        String currentDateandTime = sdf.format(new Date());
        String suffix = beginStr + currentDateandTime;

        String folderPath = path+suffix;
        File dir = new File(folderPath);
        File[] files = dir.listFiles();
        int i = 1;
        // Loops while the name is an existing, listable directory. A plain file of that name ends
        // the loop and that name is returned. Retries append " (1)", " (2)" and so on.
        while(dir.exists() && files != null){
            suffix = beginStr + currentDateandTime+ " ("+Integer.toString(i)+")";
            folderPath = path+suffix;
            dir = new File(folderPath);
            files = dir.listFiles();
            i++;
        }
        return suffix;
    }
}
