/*
 * Callback with no arguments and no result, used for a single action.
 */
package com.alreno.arplanlite.callbacks;

public interface ActionCallback {
    void perform();
}
