/*
 * Image view that forces its measured size to a height/width ratio taken from attributes. The
 * ratio is replaced by each bitmap set on the view or by any value passed to setRatio, and either
 * change triggers a new layout. A ratio of zero or below keeps the measured size.
 */
package com.alreno.arplanlite.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alreno.arplanlite.R;

public class CustomRatioImageView extends ImageView {
    private volatile float aspectRatio = -1;
    private boolean fixedWidth;

    public CustomRatioImageView(Context context, AttributeSet attrs) {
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
            // With fixedWidth false the height is kept and width = height / ratio; for example,
            // height 400 and ratio 2 give width 200.
            final int w = fixedWidth ? curW : (int) (curH / aspectRatio);
            final int h = fixedWidth ? ((int) (aspectRatio * curW)) : curH;
            setMeasuredDimension(w, h);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The ratio becomes bitmap height over width. For example, a 1000-wide, 500-tall bitmap
        // gives 0.5, so a view 300 wide measures 150 tall.
        setRatio((float) bm.getHeight() / (float) bm.getWidth());
    }

    public void setRatio(float ratio) {
        // Changes the sizing ratio at runtime and remeasures; a value of zero or below turns the
        // ratio sizing off.
        aspectRatio = ratio;
        requestLayout();
    }
}
