/*
 * Keeps one process-wide list of archive entries, built by scanning a folder in which each
 * subfolder holds one saved document. A shared lock object guards changes made from background
 * tasks. Loading can run inline or inside a cancellable task, where the task's running flag stops
 * the scan early and progress is reported as a percentage. Recovery moves document folders from an
 * older location to the current one and rewrites their stored file paths. Saving a new plan writes
 * its files into a new folder, then reads that folder back as an entry, so the plan only enters
 * the list if the folder passes the completeness checks.
 */
package com.alreno.arplanlite.archive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.archive.structures.ArchiveDataModel;
import com.alreno.arplanlite.archive.structures.PlanSavedData;
import com.alreno.arplanlite.archive.structures.SavedData;
import com.alreno.arplanlite.callbacks.BooleanCallback;
import com.alreno.arplanlite.callbacks.IntCallback;
import com.alreno.arplanlite.plan.PlanData;
import com.alreno.arplanlite.settings.StoragePaths;
import com.alreno.arplanlite.util.CancellableTask;
import com.alreno.arplanlite.util.FileUtils;
import com.alreno.arplanlite.util.JsonStorage;
import com.alreno.arplanlite.util.ProgressRunnable;
import com.alreno.arplanlite.util.TextFiles;
import com.alreno.arplanlite.util.Toasts;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArchiveManager {


    // --------------------------------------- [List of documents]

    public  static List<ArchiveDataModel> archiveModels = new ArrayList<>();
    /**
     * Every read or change of archiveModels in this class takes this lock; iterating the list
     * elsewhere while a scan runs needs the same lock.
     */
    public static Object archiveLock = new Object();


    // --------------------------------------- [Archive ]

    public static void loadDefaultArchive(){
        // Rebuilds the list from the current projects folder on the calling thread, clearing
        // previous entries first.
        scanArchiveFolder(StoragePaths.recentProjectsDir);
    }
    /**
     * Moves each subfolder of the older recent directory into the current projects directory, then
     * adds it as an entry with its stored paths rewritten to the new location. Unlike a scan, it
     * keeps existing entries, and onItem receives the progress percentage.
     */
    public static void recoverArchive(Activity activity, BooleanCallback onFinished , IntCallback onItem){
        synchronized (archiveLock) {
            if(archiveModels==null) archiveModels = new ArrayList<>();
        }
        ProgressRunnable task = new ProgressRunnable() {
            public void run() {

                FileFilter directoryFilter = new FileFilter() {
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };

                String dir_old = StoragePaths.getRecentDir(activity);
                String dir_new = StoragePaths.recentProjectsDir;
                File[] folders = new File(dir_old).listFiles(directoryFilter);

                reportProgress(0);
                // Each folder is copied, the source is deleted, and then the copy is read as an
                // entry; a cancel stops between folders, so folders already moved stay moved.
                for(int i=0;i< folders.length; i++){
                    if(!running) break;

                    String new_path = dir_new+folders[i].getName()+"/";
                    FileUtils.copyFileToPath(folders[i], new_path);
                    FileUtils.deleteRecursively(folders[i]);

                    addArchiveEntry(new_path, new Date(folders[i].lastModified()), true, activity);   // add

                    // Progress is measured before the current folder is counted, so with 4 folders
                    // this loop reports 0, 25, 50 and 75, never 100.
                    int progress = (int)(100*i/((float)folders.length));
                    reportProgress(progress);
                    if (onItem!=null) onItem.accept(progress);
                }

            }
        };
        CancellableTask ct = new CancellableTask(R.string.restore_document_title, R.string.recovering);
        ct.runCancellable(activity, onFinished, task );
    }
    /**
     * Replaces the list (refresh false) with the entries found in the current projects folder.
     */
    static public void loadArchive(Activity activity, boolean async, BooleanCallback onFinished, IntCallback onItem){
        String dir_path = StoragePaths.recentProjectsDir;
        loadArchiveFromPath(activity, async, false, dir_path, onFinished, onItem);
    }
    /**
     * With async set, the scan runs in a cancellable task that reports progress and per-item
     * callbacks. Otherwise it runs on the calling thread without progress, and onFinished is then
     * called with false.
     */
    static public void loadArchiveFromPath(Activity activity, boolean async, boolean refresh, String dir_path, BooleanCallback onFinished, IntCallback onItem){
        if (async) {    // runs async
            CancellableTask task = new CancellableTask(R.string.restore_document_title, R.string.recovering);
            ProgressRunnable runnable = new ProgressRunnable() {
                @Override
                public void run() {
                    scanArchiveFolderWithProgress(dir_path, refresh, this, onItem);
                }
            };
            task.runCancellable(activity, onFinished, runnable);
        }
        else{     // runs sync
            scanArchiveFolderWithProgress(dir_path, refresh, null, null);
            if(onFinished!=null) onFinished.accept(false);
        }
    }

    public static void scanArchiveFolder(String dir_path){ scanArchiveFolderWithProgress(dir_path, false, null, null);}
    /**
     * With refresh true, existing entries are kept and scanned ones are appended, so scanning the
     * same folder twice yields repeated entries; with refresh false, the list starts empty.
     */
    public static void scanArchiveFolderWithProgress(String dir_path, boolean refresh, ProgressRunnable runnable, IntCallback onItem){
        // create Container if null, and clear if need
        synchronized (archiveLock) {
            if (archiveModels == null)    archiveModels = new ArrayList<>();
            if (!refresh)   archiveModels.clear();
        }

        // create File Filter
        FileFilter directoryFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        // listFiles returns null when the path is not a readable directory; then nothing is added,
        // and without refresh the list stays empty.
        File[] folders = new File(dir_path).listFiles(directoryFilter);   // get all files matching
        if (folders != null && folders.length > 0){
            if(runnable!= null) runnable.reportProgress(0);

            // scan each folder and add to archive :
            for(int i=0;i< folders.length; i++){
                if(runnable!= null && !runnable.running) break;

                String folder_name = folders[i].getName();
                // dir_path must end with a separator, since the folder name is appended to it
                // directly.
                String full_path = dir_path+folder_name+"/";
                Date modDate = new Date(folders[i].lastModified());

                // Folders that are empty or fail the model's completeness checks are skipped
                // silently.
                addArchiveEntry(full_path, modDate, false, null);    // let it be without elevating up to date

                if(runnable!= null)  runnable.reportProgress((int)(100*i/((float)folders.length)));
                // onItem gets the index of the last entry, which is the new one if this folder was
                // accepted, or the previous last index (0 when the list is empty) if it was
                // skipped.
                if (onItem!=null) synchronized (archiveLock){ onItem.accept(isArchiveEmpty()?0 : (archiveModels.size()-1)); }
            }
        }
    }


    // --------------------------------------- [Document Saving]
    public static boolean saveNewPlan(Activity activity, String dirName, String projectName, PlanData floorsListData, Bitmap planBitmap, @Nullable Bitmap evolventBitmap){
        // With no plan image, nothing is written and the method returns false.
        if(planBitmap== null) return false;
        try {
            String new_floor_plan_dir = FileUtils.createDatedFolder(dirName, "Doc ");

            // save data_type :
            TextFiles.writeTextFile(new_floor_plan_dir + ArchiveDataModel.datatype_filename, PlanSavedData.class.getSimpleName());

            // save project name :
            TextFiles.writeTextFile(new_floor_plan_dir + ArchiveDataModel.project_name_filename, projectName);

            // save icon image :
            FileUtils.saveBitmapAsJpeg(ArchiveDataModel.create_icon_from_src(planBitmap), new_floor_plan_dir + ArchiveDataModel.icon_name);

            // save plan image and walls image as JPG :
            String plan_image_path = new_floor_plan_dir + PlanSavedData.plan_image_filename;
            FileUtils.saveBitmapAsJpeg(planBitmap, plan_image_path);

            // Stays null when no evolvent image is given, and that null is stored in the saved
            // data.
            String walls_evolvent_image_path = null;
            if(evolventBitmap!=null){
                walls_evolvent_image_path = new_floor_plan_dir + PlanSavedData.walls_evolvent_image_filename;
                FileUtils.saveBitmapAsJpeg(evolventBitmap, walls_evolvent_image_path);
            }

            // save SavedData :
            JsonStorage.saveJsonToFile(new_floor_plan_dir + SavedData.saved_data_filename, new PlanSavedData(floorsListData, plan_image_path, walls_evolvent_image_path), PlanSavedData.class);

            // insert to Archive :
            ArchiveDataModel adm = new ArchiveDataModel(new_floor_plan_dir, new Date());
            // The new folder is read back through ArchiveDataModel. If the result is incomplete,
            // an error toast is shown and false is returned; the written folder stays on disk.
            if(adm.isComplete())    synchronized (archiveLock) { archiveModels.add(adm); }     // add to end
            else{
                Toasts.showErrorToast((Context) activity);
                return false;
            }
        }
        catch (Exception e) { e.printStackTrace();  Toasts.showErrorToast((Context) activity); return false;}
        return true;
    }


    // --------------------------------------- [List Utilities]

    private static void addArchiveEntry(String full_path, Date modDate, boolean elevate_flag, Activity activity) {
        File[] internal_files = new File(full_path).listFiles();
        if(internal_files != null && internal_files.length>0){

            ArchiveDataModel adm= new ArchiveDataModel(full_path, modDate);

            if(adm.isComplete()) {

                synchronized (archiveLock) {
                    archiveModels.add(adm);
                }

                if(elevate_flag && activity!=null){
                    adm.update_paths_of_saveddata(activity);
                }
            }
        }
    }
    /**
     * A null list counts as empty.
     */
    public static boolean isArchiveEmpty(){
        synchronized (archiveLock) {
            if(archiveModels==null) return true;
            return archiveModels.size()==0;
        }
    }

    /**
     * Afterwards the list is non-null and empty.
     */
    public static void clearArchive() {
        synchronized (archiveLock) {
            if(archiveModels!=null)  archiveModels.clear();
            else    archiveModels = new ArrayList<>();
        }
    }
}
