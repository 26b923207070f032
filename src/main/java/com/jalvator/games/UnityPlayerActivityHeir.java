/*
 * Adds billing and push-visibility hooks to the Unity player activity. In onCreate it builds a
 * billing manager by reflection from the class name com.jalvator.billing.IabManager, passing this
 * activity to its constructor. Later lifecycle calls reach it only through its
 * handleActivityResult and dispose methods, looked up by name. onStart and onStop report
 * visibility to PushManager. On devices whose manufacturer name contains "amazon", no billing
 * manager is created and getBillingManager returns null.
 */
package com.jalvator.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jalvator.parse.PushManager;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class UnityPlayerActivityHeir extends UnityPlayerActivity {
   
	private static final String TAG = UnityPlayerActivityHeir.class.getSimpleName();
	/**
	 * Typed as Object so this class does not depend on the billing class at compile time. It stays
	 * null if loading or constructing that class throws.
	 */
	private Object mBillingManager = null;
    private static final boolean isAmazon = Build.MANUFACTURER.toLowerCase().contains("amazon");

	public Object getBillingManager() {
        if (isAmazon) {
            logError("Billing manager not allowed on amazon devices");
            return null;
        }
		return mBillingManager;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (!isAmazon && mBillingManager == null) {
            try {
                Class<?> billingManagerClass = Class.forName("com.jalvator.billing.IabManager");
                Constructor<?> c = billingManagerClass.getConstructor(Activity.class);
                mBillingManager = c.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// While the flag is true, EventReceiver drops incoming pushes. Notifications already
		// posted are cleared because the player is back in the game.
		PushManager.setForeground(true);
		PushManager.cancelAllPushNotifications();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PushManager.setForeground(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAmazon && mBillingManager != null) {
            try {
                Method m = mBillingManager.getClass().getMethod("handleActivityResult", int.class, int.class, Intent.class);
                // A true result means the billing manager consumed the result and super is
                // skipped. False, a missing method or any other reflection failure falls through
                // to super.
                boolean res = (Boolean) m.invoke(mBillingManager, requestCode, resultCode, data);
                if (res) {
                    Log.d(TAG, "onActivityResult handled by the billing manager.");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
        if (!isAmazon && mBillingManager != null) {
            try {
                Method m = mBillingManager.getClass().getMethod("dispose");
                m.invoke(mBillingManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when dispose throws, and before super.onDestroy runs, so no call after
            // destroy reaches the disposed manager.
            mBillingManager = null;
        }
		super.onDestroy();
	}

	private void logError(String msg) {
		Log.d(TAG, msg);
	}	
}
