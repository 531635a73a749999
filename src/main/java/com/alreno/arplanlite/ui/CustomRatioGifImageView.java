/*
 * GIF image view that, after the normal measure pass, forces its size to a height/width ratio read
 * from the aspectRatio and fixedWidth attributes. A ratio of zero or below, the default -1, keeps
 * the measured size.
 */
package com.alreno.arplanlite.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.alreno.arplanlite.R;

import pl.droidsonroids.gif.GifImageView;

public class CustomRatioGifImageView extends GifImageView {
    private volatile float aspectRatio = -1;
    private boolean fixedWidth;

    public CustomRatioGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomRatioImageView);
        try {
            fixedWidth = styleAttrs.getBoolean(R.styleable.CustomRatioImageView_fixedWidth, true);
            aspectRatio = styleAttrs.getFloat(R.styleable.CustomRatioImageView_aspectRatio, -1);
            requestLayout();
        } finally {
            styleAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int curW = getMeasuredWidth();
        final int curH = getMeasuredHeight();

        if (aspectRatio > 0) {
            // Example: with fixedWidth (the default) and width 300, ratio 0.75 gives height 225.
            // Without fixedWidth, height 300 gives width 400.
            final int w = fixedWidth ? curW : (int) (curH / aspectRatio);
            final int h = fixedWidth ? ((int) (aspectRatio * curW)) : curH;
            setMeasuredDimension(w, h);
        }
    }
}
