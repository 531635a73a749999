/*
 * ViewPager that forces its measured size to an aspect ratio set in XML: the parent measures
 * first, then one side is recomputed from the other. Only the two-argument constructor reads the
 * attributes. The one-argument constructor keeps ratio 1 and fitWidth false, so with it the height
 * sets the width.
 */
package com.alreno.arplanlite.document;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.alreno.arplanlite.R;

/*
NOTE: simply floating-number ratio isn't always
      good choice. Consider defining two float
      fields and divide them in onMeasure, if
      they are not 0.
*/

public class CustomRatioViewPager extends ViewPager {
    private float ratio = 1f;
    private boolean fitWidth;

    public CustomRatioViewPager(Context context) {
        super(context);
    }

    public CustomRatioViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRatioImageView);
        try
        {
            ratio = a.getFloat(R.styleable.CustomRatioImageView_aspectRatio, 1);
            fitWidth = a.getBoolean(R.styleable.CustomRatioImageView_fixedWidth, true);
            requestLayout();
        }
        finally
        {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // With fitWidth, a width of 1000 px and a ratio of 0.75 give a height of 750. Without it,
        // a height of 600 px gives a width of 600 / 0.75 = 800. A ratio of zero or less keeps the
        // parent's measurement.
        if(ratio > 0)
            setMeasuredDimension(fitWidth ? width : (int)(height / ratio),
                                 fitWidth ? (int)(width * ratio) : height);
        else
            setMeasuredDimension(width, height);
    }
}
