/*
 * Reports this app's memory use and the system's free memory as a JSON string. The activity
 * manager, package name and process id are looked up once and kept in static fields, so later
 * calls reuse them. The process id is taken from the running process whose name matches the
 * package name, ignoring case.
 */
package com.jalvator.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for memory requests info
 */
public class MemoryUseInfo {
    public static final String TAG = "MemoryUseInfo";

    public Context UnityActivityInstance = null;

    private static ActivityManager activityManager = null;
    /**
     * A one-element array because getProcessMemoryInfo takes an array of pids. 0 means not yet
     * found; it stays 0 when no process name matches, so the lookup is retried on the next call.
     */
    private static int[] AppPIDs = {0};
    private static String packageName = null;

    /**
     * Returns {"UsedMemory", "FreeMemory"}: this process's total PSS and the system's available
     * memory, both in kilobytes.
     */
    public String GetInfo(Activity activity) {
        UnityActivityInstance = activity;

        if (null == packageName)
            packageName = activity.getPackageName();

        if (null == activityManager) {
            activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        }

        if(0 == AppPIDs[0]) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcess : activityManager.getRunningAppProcesses()) {
                if (runningAppProcess.processName.equalsIgnoreCase(packageName)) {
                    AppPIDs[0] = runningAppProcess.pid;
                    break;
                }
            }
        }

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(AppPIDs);

        int usedKb = processMemoryInfo[0].getTotalPss();
        // availMem is in bytes, so dividing by 1024 gives kilobytes; e.g. 2147483648 bytes becomes
        // 2097152.
        int freeKb = (int) (memInfo.availMem / 1024);

        JSONObject jMemoryUseInfo = new JSONObject();

        try {
            jMemoryUseInfo.put("UsedMemory", usedKb);
            jMemoryUseInfo.put("FreeMemory", freeKb);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jMemoryUseInfo.toString();
    }
}
