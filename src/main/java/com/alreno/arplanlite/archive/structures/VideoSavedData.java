/*
 * Saved data for a video document, holding the video file path that setPath replaces; inside a
 * document folder the file is named video.mp4.
 */
package com.alreno.arplanlite.archive.structures;

import com.alreno.arplanlite.plan.PlanData;

public class VideoSavedData extends SavedData {
    public static final String video_name = "video.mp4";
    private String path_to_video_file;
    public VideoSavedData(PlanData planData, String path_to_video){
        super(planData);
        this.path_to_video_file = path_to_video;
    }
    public String getPath_to_video_file(){
        return path_to_video_file;
    }

    @Override
    public void setPath(String path_to_video) {
        this.path_to_video_file = path_to_video;
    }
}
