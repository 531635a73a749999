/*
 * Callback that is given a new string and an old string, in that order.
 */
package com.alreno.arplanlite.callbacks;

public interface StringPairCallback {
    void accept(String newVal, String oldVal);
}
