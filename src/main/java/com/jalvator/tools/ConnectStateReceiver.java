/*
 * Turns connectivity broadcasts into Unity messages. Each change of network state does one of
 * three things. A network that is available but not connected asks Unity to show a wait dialog; an
 * unavailable one reports "no_network". A connected one starts a PingTask, which opens sockets to
 * ConnectManager's host and port until one succeeds or a deadline passes, then reports "connected"
 * or "no_internet". Every report also hides a shown wait dialog, and all messages use the object
 * and method names held by ConnectManager.
 */
package com.jalvator.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.Socket;

/**
 * Connect state receiver
 */
public class ConnectStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "ConnectStateReceiver";

    /**
     * True from the wait-dialog "true" message until the next state report; it selects the ping
     * deadline and whether dismissSpinner sends "false".
     */
    private boolean isShowSpinner = false;

    /**
     * Static, so the last seen state is shared by all receiver instances and repeated states are
     * ignored.
     */
    private static NetworkInfo.State state;

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Background-data setting broadcasts also arrive here but are not handled.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a change acts; e.g. two CONNECTED broadcasts in a row start one ping.
            if(info.getState() != state) {
                state = info.getState();
                if(info.isAvailable()) {
                    if(info.isConnected()) {
                        if(isShowSpinner) {
                            // Argument 0 selects the 60-second deadline used after a wait dialog
                            // was shown, and 1 selects the 10-second deadline for a fresh
                            // connection.
                            new PingTask().execute(0);
                            // try reconnect
                        } else {
                            new PingTask().execute(1);
                            // connect
                        }
                    } else {
                        showSpinner();
                    }
                } else {
                    onChangeNetworkState("no_network");
                }
            }
        }
    }

    private enum eResState {
        RS_SUCCESS, RS_NO_INTERNET
    }

    private class PingTask extends AsyncTask <Integer, Integer, eResState> {
        private long time = 0;
        // The state this probe was started for; a later broadcast makes its result stale.
        private final NetworkInfo.State probedState = state;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            time = System.currentTimeMillis();
        }

        @Override
        protected eResState doInBackground(Integer... params) {
            boolean connected = false;
            // Each failed attempt sleeps one second before the deadline check. A successful socket
            // ends the loop even after the deadline, which is measured from onPreExecute.
            while (!connected) {
                try {
                    Socket socket = new Socket(ConnectManager.getDestHost(), ConnectManager.getDestPort());
                    if (socket.isConnected()) {
                        connected = true;
                        socket.close();
                    }
                }
                catch (Exception connectionException) {
                    connected = false;
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException sleepException) { }
                }
                // Any other argument value has no deadline, so the loop runs until a connection
                // succeeds.
                if (0 == params[0]) {
                    if (System.currentTimeMillis() - time > 60 * 1000) {
                        return eResState.RS_NO_INTERNET;
                    }
                } else if (1 == params[0]) {
                    if (System.currentTimeMillis() - time > 10 * 1000) {
                        return eResState.RS_NO_INTERNET;
                    }
                }
            }
            return eResState.RS_SUCCESS;
        }

        @Override
        protected void onPostExecute(eResState result) {
            super.onPostExecute(result);
            // A stale result is dropped without touching the wait dialog or notifying Unity.
            if (probedState != state) {
                return;
            }

            switch (result) {
                case RS_SUCCESS: {
                    onChangeNetworkState("connected");
                }
                break;
                case RS_NO_INTERNET: {
                    onChangeNetworkState("no_internet");
                }
                break;
            }
        }
    }

    private void onChangeNetworkState(String networkState) {
        dismissSpinner();
        callback(ConnectManager.getNetworkStateCallback(), networkState);
    }

    private void showSpinner() {
        callback(ConnectManager.getWaitDialogCallback(), "true");
        isShowSpinner = true;
    }

    /**
     * Sends "false" only if a dialog was shown, so repeated reports don't send extra hide
     * messages.
     */
    private void dismissSpinner() {
        if(isShowSpinner) {
            callback(ConnectManager.getWaitDialogCallback(), "false");
        }
        isShowSpinner = false;
    }

    private boolean isNullOrEmpty(String s) {
        return null == s || 0 == s.length();
    }

    /**
     * A null or empty object or method name is logged and nothing is sent, while a null value is
     * sent as an empty string. Errors from the Unity call, including a missing UnityPlayer class,
     * are logged rather than propagated.
     */
    private void callback(String gameObjectName, String methodName, String value) {
        if(isNullOrEmpty(gameObjectName)) {
            Log.e(TAG, "gameObjectName not specified");
        } else if(isNullOrEmpty(methodName)) {
            Log.e(TAG, "methodName not specified");
        } else {
            if(null == value) {
                value = "";
            }
            try {
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, value);
            } catch (NoClassDefFoundError e) {
                Log.e(TAG, "Class UnityPlayer not found");
            } catch (Error e) {
                Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
            } catch (Exception e) {
                Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
            }
        }
    }
    private void callback(String methodName, String value) {
        callback(ConnectManager.getGameObjectCallback(), methodName, value);
    }
    private void callback(String methodName) {
        callback(ConnectManager.getGameObjectCallback(), methodName, null);
    }
}
