/*
 * Describes one saved document folder. The constructor reads the project name file, the thumbnail
 * and the data-type file, picks the matching SavedData subclass and loads its JSON. It marks the
 * entry incomplete at the first piece that is missing or empty. An incomplete entry can leave type
 * and savedData null, and the methods that switch on type rely on a complete entry. The other
 * methods edit the folder in place: renaming, deleting, rewriting the JSON, replacing plan images
 * and pointing stored paths at files inside the folder.
 */
package com.alreno.arplanlite.archive.structures;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alreno.arplanlite.util.FileUtils;
import com.alreno.arplanlite.util.JsonStorage;
import com.alreno.arplanlite.util.TextFiles;

import java.io.File;
import java.util.Date;

public class ArchiveDataModel {
    public enum TYPE{PLAN, PHOTO, VIDEO;}
    /**
     * Length in pixels of the longer side of generated thumbnails.
     */
    private static final float icon_dim = 800f;

    public static final String icon_name = "th.jpg", project_name_filename = "name.txt", datatype_filename= "datatype.txt";

    /**
     * Thumbnails decode as mutable RGB_565 bitmaps: 16 bits per pixel, half the memory of
     * ARGB_8888, with no alpha channel.
     */
    private static BitmapFactory.Options icon_import_opts = new BitmapFactory.Options(); static{
        icon_import_opts.inMutable = true;
        icon_import_opts.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    private Bitmap icon;
    private String project_name;
    private Date modificationDate;
    private String path_to_folder;
    private boolean is_complete;

    private TYPE type;
    private SavedData savedData;


    /**
     * path_to_folder must end with a separator, since file names are appended to it directly; the
     * date comes from the caller, not from the folder.
     */
    public ArchiveDataModel(String path_to_folder, Date modDate){
        this.path_to_folder = path_to_folder;
        project_name = TextFiles.readTextFile(path_to_folder + project_name_filename, false);

        modificationDate = modDate;
        icon = BitmapFactory.decodeFile(path_to_folder +icon_name, icon_import_opts);
        String data_type = TextFiles.readTextFile(path_to_folder + datatype_filename, false);

        // Checks run in order and stop at the first failure, leaving is_complete false and type
        // and savedData unset.
        if( project_name==null || project_name.length()<1) {is_complete = false; return;}
        if(     icon== null) {is_complete = false; return;}
        if(     data_type== null || data_type.length()<1 ) {is_complete = false; return;}
        Class data_class = convertToDataType(data_type);
        if( data_class == null) {is_complete = false; return;}

        // The simple-name comparison maps the class to its TYPE and loads the JSON as that class;
        // if the JSON load returns null, the check below fails the entry.
        if(     data_class.getSimpleName().contentEquals( ImageSavedData.class.getSimpleName() ))   {savedData = (ImageSavedData)   JsonStorage.loadJson(path_to_folder+SavedData.saved_data_filename, data_class); type = TYPE.PHOTO;}
        else if(data_class.getSimpleName().contentEquals( VideoSavedData.class.getSimpleName() ))   {savedData = (VideoSavedData)   JsonStorage.loadJson(path_to_folder+SavedData.saved_data_filename, data_class); type = TYPE.VIDEO;}
        else if(data_class.getSimpleName().contentEquals( PlanSavedData.class.getSimpleName() ))    {savedData = (PlanSavedData)    JsonStorage.loadJson(path_to_folder+SavedData.saved_data_filename, data_class); type = TYPE.PLAN;}

        if( savedData== null ){is_complete = false; return;}
        is_complete = true;
    }

    /**
     * Matches by substring, so surrounding whitespace or extra text in the file still resolves;
     * Image is tried first, then Video, then Plan. The argument must be non-null.
     */
    public static Class convertToDataType(String data_type){
        if(                     data_type.contains(ImageSavedData.class.getSimpleName()))   return ImageSavedData.class;
        else if(                data_type.contains(VideoSavedData.class.getSimpleName()))   return VideoSavedData.class;
        else if(                data_type.contains(PlanSavedData.class.getSimpleName()))    return PlanSavedData.class;
        else return null;
    }











    public Bitmap getIcon(){return icon;}
    public Date getModificationDate(){return modificationDate;}
    public String getPathToFolder() {return path_to_folder;}
    public String getProject_name() { return project_name; }
    public boolean isComplete(){return is_complete;}

    public TYPE getType() {return type;}
    public SavedData getSavedData() {return savedData;}




    /**
     * Does nothing when the name is unchanged; otherwise it updates the in-memory name first, then
     * name.txt.
     */
    public void changeProjectName(String new_name){
        if(project_name.contentEquals(new_name)) return;
        setProjectName(new_name);
        TextFiles.writeTextFile(path_to_folder + project_name_filename, new_name );
    }
    /**
     * Removes the whole folder from disk; the entry itself stays in any list that holds it.
     */
    public void delete_folder() {FileUtils.deleteRecursively(new File(path_to_folder));}


    public  void setProjectName(String projectName) { this.project_name = projectName; }
    /**
     * Writes the in-memory savedData back to the JSON file, using the class that matches type.
     */
    public void restore_saveddata(Activity activity) {
        switch (type){
            case PLAN:  JsonStorage.saveJson(activity,path_to_folder+SavedData.saved_data_filename, savedData, PlanSavedData.class);break;
            case PHOTO: JsonStorage.saveJson(activity,path_to_folder+SavedData.saved_data_filename, savedData, ImageSavedData.class);break;
            case VIDEO: JsonStorage.saveJson(activity,path_to_folder+SavedData.saved_data_filename, savedData, VideoSavedData.class);break;
        }
    }
    /**
     * A null bitmap leaves the existing evolvent image untouched.
     */
    public void update_walls_evolvent_image(Bitmap bitmap){
        if(bitmap!=null)    FileUtils.saveBitmapAsJpeg(bitmap, path_to_folder + PlanSavedData.walls_evolvent_image_filename);
    }
    /**
     * Replaces the in-memory thumbnail, the thumbnail file and the full plan image file.
     */
    public void update_floor_plan_image(Bitmap bitmap){
        icon = create_icon_from_src(bitmap);
        FileUtils.saveBitmapAsJpeg(icon, path_to_folder  +icon_name );
        FileUtils.saveBitmapAsJpeg(bitmap,     path_to_folder + PlanSavedData.plan_image_filename);
    }
    /**
     * Sets the stored paths to the fixed file names inside this folder and saves the JSON, so a
     * folder moved elsewhere points at its own files again; for plans, both the plan and evolvent
     * paths are set.
     */
    public void update_paths_of_saveddata(Activity activity){
        String path_to_plan_image , path_to_walls_evolvent_image;
        switch (type){
            case PLAN: path_to_plan_image = path_to_folder + PlanSavedData.plan_image_filename;
                path_to_walls_evolvent_image = path_to_folder + PlanSavedData.walls_evolvent_image_filename;
                savedData.setPath(path_to_plan_image);
                ((PlanSavedData)savedData).setPathForEvolvent(path_to_walls_evolvent_image);
                JsonStorage.saveJson(activity,path_to_folder+SavedData.saved_data_filename, savedData, PlanSavedData.class);
                break;
            case PHOTO: String path_to_photo = path_to_folder + ImageSavedData.image_name;
                savedData.setPath(path_to_photo);
                JsonStorage.saveJson(activity,path_to_folder+SavedData.saved_data_filename, savedData, ImageSavedData.class);
                break;
            case VIDEO:
                String path_to_video = path_to_folder + VideoSavedData.video_name;
                savedData.setPath(path_to_video);
                JsonStorage.saveJson(activity,path_to_folder+SavedData.saved_data_filename, savedData, VideoSavedData.class);
                break;
        }
    }

    /**
     * Scales so the longer side becomes 800 px while keeping the aspect ratio, without filtering.
     * For example, 1600x1200 becomes 800x600, and a smaller source is enlarged.
     */
    public static Bitmap create_icon_from_src(Bitmap src){
        int dim = Math.max(src.getWidth(), src.getHeight());
        float ratio = icon_dim/dim;
        return Bitmap.createScaledBitmap(src, (int)(src.getWidth()*ratio),(int)(src.getHeight()*ratio), false);
    }
}
