/*
 * Callback that takes one View and returns nothing.
 */
package com.alreno.arplanlite.callbacks;

import android.view.View;

public interface ViewCallback {
    void accept(View view);
}
