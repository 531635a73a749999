package com.alreno.arplanlite.plan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class PlanShareHelper {

    /**
     * Shares the JPEG already written to path. The file goes out as a content URI of the app's
     * FileProvider, readable by the chosen app.
     */
    public static void shareImage(Activity activity, Bitmap bitmap, String path, String projectName) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, projectName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, projectName));
    }
}
