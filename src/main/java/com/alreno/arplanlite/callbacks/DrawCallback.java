/*
 * Callback that draws onto the Canvas it is given.
 */
package com.alreno.arplanlite.callbacks;

import android.graphics.Canvas;

public interface DrawCallback {
    void draw(Canvas canvas);
}
