package com.alreno.arplanlite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomDrawerLayout extends androidx.e.a.a {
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
        // 3 is Gravity.LEFT
        if (g(3)) {
            // The superclass handles the touch only while g(3) is true.
            return super.onTouchEvent(event);
        }
        // Otherwise the event is not consumed, so it passes on to other handlers.
        return false;
    }
}
