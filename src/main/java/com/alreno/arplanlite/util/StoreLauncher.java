/*
 * Opens a Play Store page. With moreApps the package_name string is searched as a publisher name;
 * otherwise it is opened as an app details page. The market: link goes straight to the Google Play
 * Store app when that app can handle it, and the web address is used otherwise.
 */
package com.alreno.arplanlite.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Opens Play Store pages for the app or developer's other apps.
 */
public class StoreLauncher
{
    public static void openPlayStorePage(Context context, boolean moreApps, final String package_name)
    {
        String initial_pref;
        String fallback_pref;
        if(moreApps) {
            initial_pref = "market://search?q=pub:";
            fallback_pref = "https://play.google.com/store/search?q=pub:";
        }else{
            initial_pref = "market://details?id=";
            fallback_pref = "https://play.google.com/store/apps/details?id=";
        }
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(initial_pref+package_name));
            final PackageManager pm = context.getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities( intent, 0 );
            boolean found = false;
            for (final ResolveInfo info : matches)
            {
                if (info.activityInfo.applicationInfo.packageName.equals( "com.android.vending" ) ) {
                    final ActivityInfo activity = info.activityInfo;
                    final ComponentName name = new ComponentName( activity.applicationInfo.packageName, activity.name );
                    // Pinning the component skips the app chooser, and NEW_TASK is needed because
                    // the context may not be an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent( name );
                    context.startActivity( intent );
                    found = true;
                    break;
                }
            }

            if(!found){
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback_pref + package_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        catch (Exception e)
        {
            // Any failure above, such as no activity for the intent, falls back to the web
            // address.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback_pref + package_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
