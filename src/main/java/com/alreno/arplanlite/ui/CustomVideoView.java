/*
 * Video view that loops a raw video resource named by the videoSrc attribute, sizes itself to a
 * height/width ratio, and starts or stops playback as it gains or loses focus. The MediaPlayer
 * passed to onPrepared is stored and then used by the focus listener and pause(). Gaining focus
 * restarts from the beginning and calls the start listener. Losing focus pauses, rewinds and calls
 * the stop listener. These three paths synchronize on the view, so the stored player and the
 * listener calls do not interleave.
 */
package com.alreno.arplanlite.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.EventCallback;

public class CustomVideoView extends VideoView {
    /**
     * Height/width ratio, default 1 (square); a value of zero or below keeps the measured size.
     */
    private float aspectRatio = 1.f;
    private boolean fixedWidth;
    int videoResId;

    /**
     * Null until onPrepared; the focus listener and pause() do nothing while it is null.
     */
    private MediaPlayer mediaPlayer;

    private EventCallback onStartListener;
    private EventCallback onStopListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomVideoView);
        try {
            videoResId = styleAttrs.getResourceId(R.styleable.CustomVideoView_videoSrc, -1);
        } finally {
            styleAttrs.recycle();
        }

        styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomRatioImageView);
        try {
            aspectRatio = styleAttrs.getFloat(R.styleable.CustomRatioImageView_aspectRatio, 1.f);
            fixedWidth = styleAttrs.getBoolean(R.styleable.CustomRatioImageView_fixedWidth, true);
            requestLayout();
        } finally {
            styleAttrs.recycle();
        }

        OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                synchronized (CustomVideoView.this) {
                    if (mediaPlayer == null) return;
                    try {
                        if (hasFocus) {
                            // Gaining focus always restarts at position 0 rather than resuming.
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                            if (onStartListener == null) return;
                            onStartListener.event();
                        } else {
                            mediaPlayer.pause();
                            mediaPlayer.seekTo(0);
                            if (onStopListener == null) return;
                            onStopListener.event();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        setOnFocusChangeListener(onFocusChangeListener);

        // The URI path is the package name followed by the numeric resource id.
        setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoResId));

        MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (CustomVideoView.this) {
                    mediaPlayer = mp;
                    // Looping makes playback repeat until focus is lost or pause() is called.
                    mp.setLooping(true);

                    // If the view already has focus when the video is ready, playback starts at
                    // once. Otherwise it stays at position 0 and the stop listener is notified.
                    if (hasFocus()) {
                        start();
                        if (onStartListener != null) onStartListener.event();
                    } else {
                        try {
                            mp.seekTo(0);
                            if (onStopListener != null) onStopListener.event();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        setOnPreparedListener(onPreparedListener);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int curW = getMeasuredWidth();
        final int curH = getMeasuredHeight();

        if (aspectRatio > 0) {
            final int w = fixedWidth ? curW : (int) (curH / aspectRatio);
            final int h = fixedWidth ? ((int) (aspectRatio * curW)) : curH;
            setMeasuredDimension(w, h);
        } else {
            setMeasuredDimension(curW, curH);
        }
    }

    @Override
    public void pause(){
        synchronized (this) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.pause();
                    if (onStopListener != null) onStopListener.event();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the focus listener and from onPrepared; set it before preparation to be told
     * about the first start.
     */
    public void setOnStartVideoListener(EventCallback onStartListener) {
        this.onStartListener = onStartListener;
    }

    /**
     * Called when focus is lost, when the video is prepared without focus, and from pause().
     */
    public void setOnStopVideoListener(EventCallback onStopListener) {
        this.onStopListener = onStopListener;
    }
}
