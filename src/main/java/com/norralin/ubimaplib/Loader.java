/*
 * Sets up the library once per process from an Activity. loadWindowParas copies the display
 * density and density DPI into the MapConfig singleton and points the base path at the app's
 * external files directory. It then makes sure that directory and its tmp subfolder exist and
 * stores the ShituKey manifest meta-data value as the API key. The static firstCall flag makes
 * every later call return without doing anything.
 */
package com.norralin.ubimaplib;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norralin.ubimaplib.Utils.AppUtils;

import java.io.File;

public class Loader {

    /**
     * Static, so the setup runs once per process whichever Activity calls first.
     */
    private static boolean firstCall = true;
    public static void loadWindowParas(Activity activity) {
        if (firstCall) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            MapConfig.getInstance().density = displayMetrics.density;
            MapConfig.getInstance().densityDpi = displayMetrics.densityDpi;
            // Must run before the File below, which reads the path back through
            // MapConfig.getBasePath.
            MapConfig.setBasePath(activity.getExternalFilesDir(null).getPath());
            File fileDir = new File(MapConfig.getBasePath());
            // mkdir creates only the last path element; whether it worked is logged only in debug
            // mode.
            if (!fileDir.exists())
                if (fileDir.mkdir())
                    logDebug("file folder create success");
                else logDebug("failed create success");

            File tmpFile = new File(MapConfig.getBasePath() + File.separator + "tmp");
            if (!tmpFile.exists()) tmpFile.mkdir();
            // A missing key only logs an error, the rest of the setup still runs, and getApiKey
            // keeps its earlier value.
            String key = AppUtils.getMetaDataString(activity, "ShituKey");
            if (key == null) {
                Log.e("UbiMap", "You must set \"ShituKey\" first in AndroidManifest.xml first.");
            } else {
                MapConfig.setApiKey(key);
            }
            // Cleared even when the key was missing, so a later call made after adding the key
            // will not retry.
            firstCall = false;
        }

    }

    /**
     * Prints only when MapConfig.debugMode is on.
     */
    private static final void logDebug(String details) {
        if (MapConfig.debugMode)
            Log.d(Loader.class.getSimpleName(), details);
    }
}
