/*
 * Callback that receives an adapter position and the clicked view.
 */
package com.alreno.arplanlite.archive;

import android.view.View;

public interface ArchiveItemListener {
    void onItemClick(final int position, View v);
}
