/*
 * Saved data for a plan document, holding paths to the full plan image and to a walls evolvent
 * image, which may be null. setPath replaces only the plan image path, and setPathForEvolvent sets
 * the other. The two constants are the file names used inside a document folder.
 */
package com.alreno.arplanlite.archive.structures;

import com.alreno.arplanlite.plan.PlanData;

public class PlanSavedData extends SavedData {
    public static final String plan_image_filename = "plan_img.jpg", walls_evolvent_image_filename = "walls_evolvent_img.jpg";
    String path_to_plan_image, path_to_walls_evolvent_image;

    public PlanSavedData(PlanData planData, String path_to_plan_image, String path_to_walls_evolvent_image){
        super(planData);
        this.path_to_plan_image = path_to_plan_image;
        this.path_to_walls_evolvent_image = path_to_walls_evolvent_image;
    }
    public String getPath_to_plan_image(){
        return path_to_plan_image;
    }
    public String getPath_to_walls_evolvent_image(){
        return path_to_walls_evolvent_image;
    }

    @Override
    public void setPath(String path) {
        path_to_plan_image = path;
    }

    public void setPathForEvolvent(String path) {
        path_to_walls_evolvent_image = path;
    }
}
