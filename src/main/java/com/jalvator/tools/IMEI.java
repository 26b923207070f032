/*
 * Provides a device identifier for the Unity activity and an MD5 hex digest of it. get reads the
 * telephony device id when READ_PHONE_STATE is granted, falling back to the ANDROID_ID setting
 * when that id is null or empty. It returns an empty string when there is no context, no
 * permission or no id. getMD5 hashes that result and likewise returns an empty string on failure.
 */
package com.jalvator.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IMEI
{
    private static final String TAG = "IMEI";
    public static String get() {
        String imei = null;

        Context context = null;

        try {
            context = UnityPlayer.currentActivity;
        } catch (Error e) {
            Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
        } catch (Exception e) {
            Log.e(TAG, String.format("%s\n%s", e.getMessage(), e.getStackTrace()));
        }

        if (null != context) {
            // Without the permission the ANDROID_ID fallback is not tried either, and the method
            // returns an empty string.
            int permissionCheck = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tel.getDeviceId();
                if (imei == null || imei.length() == 0) {
                    imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } else {
                Log.e(TAG, "Not enough permission READ_PHONE_STATE");
            }
        }

        if(null == imei) {
            imei = "";
        }
        return imei;
    }
    public static String getMD5() {
        String imei = get();
        String md5 = null;

        // get never returns null, so this always hashes, including an empty string when no id was
        // found.
        if(null != imei) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset.
                md.update(imei.getBytes(), 0, imei.length());
                // Padded to 32 hex chars, so a digest starting with byte 0x0a yields "0a...".
                md5 = String.format("%032x", new BigInteger(1, md.digest()));
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        if(null == md5) {
            md5 = "";
        }
        return md5;
    }
}
