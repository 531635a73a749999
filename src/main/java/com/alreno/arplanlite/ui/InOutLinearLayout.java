/*
 * Linear layout that only carries two flags, fade-in status and fade-out status, for other code to
 * set, read and clear. Nothing in this class acts on them, and both start false.
 */
package com.alreno.arplanlite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class InOutLinearLayout extends LinearLayout {

    private boolean fadeOutStatus = false, fadeInStatus = false;

    public InOutLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetStatus(){
        fadeInStatus = false;
        fadeOutStatus = false;
    }

    public boolean getFadeInStatus(){ return fadeInStatus;}
    public boolean getFadeOutStatus(){ return fadeOutStatus;}

    public void setFadeInStatus(boolean fadeInStatus){ this.fadeInStatus = fadeInStatus;}
    public void setFadeOutStatus(boolean fadeOutStatus){ this.fadeOutStatus = fadeOutStatus;}
}
