/*
 * Base for classes that forward events to Unity: invoke sends a method name and string argument to
 * a game object with UnitySendMessage, by default the object named through setGameObjectName.
 */
package com.jalvator.billing;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityCallback {

	private static final String TAG = "UnityCallback";

	private String mGameObjectName = null;

	public void setGameObjectName(String name) {
		mGameObjectName = name;
	}
	
	private boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * A missing object or method name is logged and nothing is sent; a null arg becomes "". Errors
	 * as well as Exceptions are caught, so a failed send is logged instead of reaching the caller.
	 */
	protected void invoke(String gameObjectName, String methodName, String arg) {
		if (isNullOrEmpty(gameObjectName)) {
			Log.e(TAG, "gameObjectName not specified");
			return;
		} else if (isNullOrEmpty(methodName)) {
			Log.e(TAG, "methodName not specified");
			return;
		} else {
			if(arg == null) {
				arg = "";
			}
			
			try {
				Log.d(TAG, String.format("Calling method \"%s\" from GameObject \"%s\" with arg %s", methodName, gameObjectName, arg));
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, arg);
			} catch (Error err) {
				Log.e(TAG, String.format("%s\n%s", err.getMessage(), err.getStackTrace()));
			} catch (Exception ex) {
				Log.e(TAG, String.format("%s\n%s", ex.getMessage(), ex.getStackTrace()));
			}
		}
	}

	protected void invoke(String methodName, String arg) {
		invoke(mGameObjectName, methodName, arg);
	}

	protected void invoke(String methodName) {
		invoke(methodName, null);
	}
}
