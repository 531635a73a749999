/*
 * Callback with no arguments that signals an event and returns nothing.
 */
package com.alreno.arplanlite.callbacks;

public interface EventCallback {
    void event();
}
