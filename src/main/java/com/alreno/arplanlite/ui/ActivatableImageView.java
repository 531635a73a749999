/*
 * Image view that draws an extra "active" image over its normal content while pressed. A touch
 * down shows the image at full opacity, and a release fades it out over 100 ms before the touch-up
 * listener runs. A GestureDetectorCompat fed from onTouch reports long presses; a long press calls
 * the long-press listener and suppresses the touch-up callback after the fade. The active image
 * comes from the activeSrc attribute or from setActive_drawable. Paint's alpha is the shared state
 * that onTouch, the animator and onDraw all use.
 */
package com.alreno.arplanlite.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.TouchUpListener;
import com.alreno.arplanlite.callbacks.ViewCallback;

public class ActivatableImageView extends ImageView implements GestureDetector.OnGestureListener, View.OnTouchListener{

    /**
     * Its alpha is the overlay's current opacity: 0 when hidden, 255 when pressed, and values in
     * between while fading.
     */
    private Paint paint = new Paint();

    private Drawable drawable;
    private ValueAnimator fadeAnimator;

    @Nullable
    private TouchUpListener onTouchUpListener;
    @Nullable private ViewCallback onLongPressListener;

    private Bitmap bitmap;
    /**
     * From the notifyOnCancel attribute, default false. When true, a cancelled touch also calls
     * the touch-up listener and hides the overlay.
     */
    private boolean notifyOnCancel;
    Rect bounds = new Rect();
    /**
     * Set by a long press and cleared on each ACTION_DOWN; while true, the end of the fade does
     * not call the touch-up listener.
     */
    private volatile boolean longPressed;

    private GestureDetectorCompat gestureDetector;

    public ActivatableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint.setAlpha(0);
        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.RectangleImageView);
        try {
            notifyOnCancel = typedAttrs.getBoolean(R.styleable.RectangleImageView_notifyOnCancel, false);
            requestLayout();
        } finally {
            typedAttrs.recycle();
        }

        typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.RectangleActivatableImageView);
        try {
            int src = typedAttrs.getResourceId(R.styleable.RectangleActivatableImageView_activeSrc, -1);
            loadResource(src);
        } finally {
            typedAttrs.recycle();
        }

        // onTouch passes every event to this detector; of its listener methods here, only
        // onLongPress does any work.
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        setOnTouchListener(this);
    }

    /**
     * Runs when the fade ends or is cancelled. It hides the overlay and, unless the gesture was a
     * long press, reports the touch-up to the listener.
     */
    private void resetAndNotify(){
        paint.setAlpha(0);
        if (!longPressed && onTouchUpListener != null) {
            onTouchUpListener.onTouchUp(this);
        }
        invalidate();
    }

    private void loadResource(int src){
        // decodeResource yields null for resources that are not bitmaps, so those are loaded as a
        // Drawable instead; with no source (-1) the view draws only its highlight.
        bitmap = BitmapFactory.decodeResource(getResources(), src);
        if(bitmap == null && src != -1)  drawable = getResources().getDrawable(src);
    }

    /**
     * onTouch ignores the detector's return value, so the false returns in these callbacks do not
     * affect which events the view consumes.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            int alpha = paint.getAlpha();

            // The overlay is stretched over the full view size.
            bounds.set(0, 0, getWidth(), getHeight());
            // A decoded bitmap takes priority and is drawn through paint, so the alpha applies to
            // it. A drawable is used only when no bitmap is present and gets the same alpha set on
            // it directly.
            if(bitmap != null)  canvas.drawBitmap(bitmap, null, bounds, paint);
            else if(drawable != null) {
                drawable.setBounds(bounds);
                drawable.setAlpha(alpha);
                drawable.draw(canvas);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        longPressed = true;
        if (onLongPressListener != null) {
            onLongPressListener.accept(this);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector is fed before the switch so it sees ACTION_DOWN and can time a long press.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            // Returning true for DOWN keeps the rest of the gesture coming to this listener, and
            // the overlay appears at full opacity at once.
            case MotionEvent.ACTION_DOWN:
                    longPressed = false;
                    paint.setAlpha(255);
                    this.invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            // With notifyOnCancel false, a cancel changes nothing here.
            case MotionEvent.ACTION_CANCEL:
                if (notifyOnCancel) {
                    if (onTouchUpListener != null) {
                        onTouchUpListener.onTouchUp(this);
                    }
                    paint.setAlpha(0);
                    this.invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                try{
                    // Animates alpha from 255 to 0 over 100 ms with acceleration, redrawing on
                    // each update; both end and cancel lead to resetAndNotify. A new animator is
                    // built on each release.
                    fadeAnimator = ValueAnimator.ofInt(255, 0);
                    fadeAnimator.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) { }
                        @Override public void onAnimationEnd(Animator animation) {resetAndNotify();}
                        @Override public void onAnimationCancel(Animator animation) {resetAndNotify();}
                        @Override public void onAnimationRepeat(Animator animation) { }
                    });
                    fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            paint.setAlpha(value);
                            invalidate();
                        }
                    });
                    fadeAnimator.setInterpolator(new AccelerateInterpolator());
                    fadeAnimator.setDuration(100);
                    fadeAnimator.start();
                }
                catch (Exception e){e.printStackTrace();}
                    // Returning false for UP lets the view's own onTouchEvent receive the release
                    // as well.
                    return false;
            default:
                return true;
        }
    }


    /**
     * Loads through the same bitmap-or-drawable path as the activeSrc attribute. A failed load is
     * only logged, and the view redraws either way.
     */
    public void setActive_drawable(int src){
        try {
            loadResource(src);
        }
        catch (Throwable e){e.printStackTrace();}
        invalidate();
    }

    /**
     * Called with this view from onLongPress; null disables it.
     */
    public void setOnLongPressListener(@Nullable ViewCallback onLongPressListener) {
        this.onLongPressListener = onLongPressListener;
    }

    /**
     * Called with this view after the release fade ends or is cancelled (except after a long
     * press), and on cancel when notifyOnCancel is set.
     */
    public void setOnTouchUpListener(@Nullable TouchUpListener onTouchUpListener) {
        this.onTouchUpListener = onTouchUpListener;
    }
}
