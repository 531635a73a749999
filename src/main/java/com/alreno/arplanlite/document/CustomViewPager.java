/*
 * ViewPager whose enabled flag only controls swiping: when disabled it stops intercepting touches,
 * so children get the drags and the pages do not turn. setEnabled and isEnabled keep their own
 * flag and leave the view's built-in enabled state unchanged.
 */
package com.alreno.arplanlite.document;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public void setEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
