/*
 * Moves the user to a home screen belonging to another package by starting that activity; no
 * activity of this app is finished here.
 */
package com.jalvator.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GameApp
{
    private static final String TAG = "GameApp";

    public static void Quit() {
        Context context = null;
        try {
            context = UnityPlayer.currentActivity;
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "Class UnityPlayer not found");
        } catch (Error e) {
            Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
        } catch (Exception e) {
            Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
        }
        if(null != context) {
            // Starts the first resolved home activity whose package differs from this app's, so
            // the app is skipped if it declares a home activity itself; if none qualifies, nothing
            // happens.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : list) {
                if (!context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    // Targets the chosen component and launches it in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    context.startActivity(intent);
                    break;
                }
            }
        }
    }
}
