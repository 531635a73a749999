/*
 * Builds the app's folder layout and keeps the resulting paths in static fields. initDirectories
 * chooses a base folder: public external storage when both storage permissions are granted,
 * otherwise the app-specific external folder. It then sets rootDir and the Projects, Recent, Temp
 * and PDF paths under it. deleteOldVideos, hasRecentProjects and countRecentProjects read those
 * fields, so initDirectories must run first. getRecentDir and hasRecentProjectsAt always use the
 * app-specific folder.
 */
package com.alreno.arplanlite.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.alreno.arplanlite.PermissionHelper;
import com.alreno.arplanlite.util.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class StoragePaths {
    public static String rootDir;
    public static String tempDir;
    public static String tempImagePath;
    public static String projectsDir;
    public static String recentProjectsDir;
    public static String tempPlanPath;
    public static String tempPlan2Path;
    public static String tempVideoPath; // + "video.mp4"
    public static String pdfDir;
    /**
     * Deletes, on a pool thread, each .mp4 file in tempDir except video.mp4, which is the file
     * tempVideoPath points to. If the folder cannot be listed, listFiles returns null and the
     * resulting exception is caught, so nothing is deleted.
     */
    public static void deleteOldVideos(){
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    File[] list = new File(tempDir)
                            .listFiles(
                                    ( pathname) -> {
                                        return  (pathname.getPath().endsWith(".mp4") && !pathname.getName().contentEquals("video.mp4") ) ;
                                    });
                    for (int i=0; i < list.length; i++)
                        list[i].delete();
                }catch (Exception e){ e.printStackTrace();}
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void initDirectories(Activity a_activity){
        String data_storage_path;
        // This permission check also runs PermissionHelper's package-name guard.
        if(PermissionHelper.hasStoragePermissions(a_activity)) {
            data_storage_path = Environment.getExternalStorageDirectory().getPath();
        } else {
            data_storage_path = a_activity.getExternalFilesDir(null).getAbsolutePath();
        }

        // Every other path is built on rootDir. Directory paths end with a slash, so file names
        // can be appended directly.
        rootDir = data_storage_path + "/ARPlan Lite/";

        FileUtils.ensureDirectory(data_storage_path);

        projectsDir = rootDir + "Projects/";
        recentProjectsDir = projectsDir + "Recent/";
        FileUtils.ensureDirectory(recentProjectsDir);

        tempDir = rootDir + "Temp/";
        FileUtils.ensureDirectory(tempDir);
        tempImagePath = tempDir + "temp.jpg";
        tempPlanPath = rootDir + "Temp/temp_plan.jpg";
        tempPlan2Path = rootDir + "Temp/temp_plan_2.jpg";
        tempVideoPath = rootDir + "Temp/video.mp4";

        pdfDir = rootDir + "PDF/";
        FileUtils.ensureDirectory(pdfDir);
    }

    public static String getRecentDir(Activity activity) {
        String dir = activity.getExternalFilesDir(null).getAbsolutePath() + "/ARPlan Lite/";
        dir += "Projects/Recent/";
        return dir;
    }

    public static boolean hasRecentProjects() {
        FileFilter folder_filter = (pathname) -> pathname.isDirectory();

        File[] list = new File(recentProjectsDir).listFiles(folder_filter);
        // A null listing means the folder is missing or unreadable, and both cases count as having
        // no projects.
        return (list != null && list.length > 0);
    }

    public static int countRecentProjects() {
        FileFilter folder_filter = (pathname) -> pathname.isDirectory();
        File[] list = new File(recentProjectsDir).listFiles(folder_filter);
        return list != null ? list.length: 0;
    }

    public static boolean hasRecentProjectsAt(Activity activity) {
        String path = getRecentDir(activity);
        FileFilter folder_filter = (pathname) -> pathname.isDirectory();
        File[] list = new File(path).listFiles(folder_filter);
        return (list != null && list.length > 0);
    }
}
