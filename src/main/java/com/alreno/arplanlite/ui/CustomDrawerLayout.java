/*
 * Drawer layout that handles touches on itself only while the left drawer is open. Otherwise
 * onTouchEvent returns false without passing the event to DrawerLayout.
 */
package com.alreno.arplanlite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDrawerOpen(Gravity.LEFT)) {
            // The superclass handles the touch only while the left drawer is open.
            return super.onTouchEvent(event);
        }
        // Returning false here means this view does not consume the touch.
        return false;
    }
}
