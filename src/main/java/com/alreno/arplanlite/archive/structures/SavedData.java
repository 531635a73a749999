/*
 * Base of the per-type saved data, holding the PlanData; its setPath does nothing, so each
 * subclass decides which path it sets.
 */
package com.alreno.arplanlite.archive.structures;

import com.alreno.arplanlite.plan.PlanData;

public class SavedData {
    public static final String saved_data_filename = "saveddata.txt";

    PlanData planData;
    public SavedData(PlanData planData){
        this.planData = planData;
    }
    public PlanData getPlanData(){
        return planData;
    }

    public void setPath(String path) { }
}
