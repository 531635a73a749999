/*
 * Callback that takes one boolean value and returns nothing.
 */
package com.alreno.arplanlite.callbacks;

public interface BooleanCallback {
    void accept(boolean b);
}
