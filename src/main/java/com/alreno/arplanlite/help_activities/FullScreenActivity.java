package com.alreno.arplanlite.help_activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alreno.arplanlite.settings.StoragePaths;

/**
 * Base of the app's screens: hides the status bar.
 */
public class FullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Every screen that reads or writes the archive starts here, so its paths are set first.
        StoragePaths.initDirectories(this);
    }
}
