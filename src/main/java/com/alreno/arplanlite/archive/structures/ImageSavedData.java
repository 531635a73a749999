/*
 * Saved data for a photo document, adding the photo path that setPath replaces; inside a document
 * folder the photo file is named img.jpg.
 */
package com.alreno.arplanlite.archive.structures;

import com.alreno.arplanlite.plan.PlanData;

public class ImageSavedData extends SavedData {
    public static final String image_name = "img.jpg";
    private String path_to_image;
    public ImageSavedData(PlanData planData, String path_to_image){
        super(planData);
        this.path_to_image = path_to_image;
    }
    public String getPath_to_photo_image(){
        return path_to_image;
    }

    @Override
    public void setPath(String path) {
        path_to_image = path;
    }
}
