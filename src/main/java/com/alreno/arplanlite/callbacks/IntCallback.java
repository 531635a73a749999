/*
 * Callback that takes one int value and returns nothing.
 */
package com.alreno.arplanlite.callbacks;

public interface IntCallback {
    void accept(int value);
}
