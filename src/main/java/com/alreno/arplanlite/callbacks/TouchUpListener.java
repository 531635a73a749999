/*
 * Listener that is called with the View on which a touch ended.
 */
package com.alreno.arplanlite.callbacks;

import android.view.View;

public interface TouchUpListener {
    void onTouchUp(View v);
}
