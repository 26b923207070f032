/*
 * Holds process-wide settings for network monitoring: the Unity object and method names that
 * ConnectStateReceiver calls back, and the host and port it probes. monitorNetwork registers or
 * unregisters one shared receiver for connectivity broadcasts, on either a given context or
 * Unity's current activity. getDestHost falls back from an explicitly set host to a string
 * resource, and then to a fixed public host when no Unity activity is available.
 */
package com.jalvator.tools;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Connect manager
 */
public class ConnectManager {
    private static final String TAG = "ConnectManager";

    /**
     * Defaults that ConnectStateReceiver uses until the setters replace them; destHost stays null
     * until setHostAndPort is called.
     */
    private static String gameObjectName = "GameCore", waitDialogCallback = "onShowWaitDialog",
            networkStateCallback = "onChangeConditionNetwork", destHost = null;
    private static int destPort = 80;

    /**
     * A single shared instance, so unregistering removes the same object that was registered
     * earlier.
     */
    private static ConnectStateReceiver connectionChangeReceiver = new ConnectStateReceiver();
    /**
     * Covers connectivity changes and background-data setting changes, though the receiver acts
     * only on the former.
     */
    private static IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    static
    {
        intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
    }

    /**
     * Whether double registration or unregistering an unregistered receiver throws is left to the
     * platform; a null context is only logged.
     */
    public static void monitorNetwork(Context context, boolean active) {
        if(null != context) {
            if (active) {
                context.registerReceiver(connectionChangeReceiver, intentFilter);
            } else {
                context.unregisterReceiver(connectionChangeReceiver);
            }
        } else {
            Log.e(TAG, "context is null");
        }
    }

    public static void monitorNetwork(boolean active) {
        if(null != getUnityContext()) {
            monitorNetwork(getUnityContext(), active);
        }
    }

    /**
     * Returns null, after logging, if reading Unity's current activity throws, for example when
     * the Unity player class cannot be loaded.
     */
    private static Context getUnityContext() {
        Context context = null;
        try {
            context = UnityPlayer.currentActivity;
        } catch (Error e) {
            Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
        } catch (Exception e) {
            Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
        }
        return context;
    }

    public static void setGameObjectCallback(String name) {
        gameObjectName = name;
    }
    public static String getGameObjectCallback() { return gameObjectName; }
    public static void setWaitDialogCallback(String methodName) {
        waitDialogCallback = methodName;
    }
    public static String getWaitDialogCallback() { return waitDialogCallback; }
    public static void setNetworkStateCallback(String methodName) { networkStateCallback = methodName; }
    public static String getNetworkStateCallback() { return networkStateCallback; }
    public static void setHostAndPort(String hostname, int port) {
        destHost= hostname;
        destPort = port;
    }
    /**
     * Resolution order is the explicit host, then the "ping_domain" string resource of the current
     * package, then "google.com". Only that last branch resets destPort to 80; a resource-based
     * host keeps whatever port was already set.
     */
    public static String getDestHost() {
        String destHostName;
        if(null != destHost) {
            destHostName = destHost;
        } else {
            Context context = getUnityContext();
            if (null != context) {
                Resources resources = context.getResources();
                if (null == resources) {
                    destHostName = "";
                    Log.e(TAG, "Resources not found!");
                } else {
                    destHostName = resources.getString(resources.getIdentifier("ping_domain", "string", context.getPackageName()));
                }
            } else {
                destHostName = "google.com";
                destPort = 80;
            }
        }
        return destHostName;
    }
    public static int getDestPort() { return destPort; }
}
