/*
 * Collects the names of the device accounts whose type is "com.google" and returns them as a JSON
 * string of the form {"emails":[...]}; no accounts gives an empty array, and a JSON failure
 * returns null.
 */
package com.jalvator.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMailAccountsInfo {
    private static final String TAG = "GMailAccountsInfo";

    /**
     * Overwritten on each GetAccounts call; nothing else here reads it.
     */
    public Context UnityActivityInstance = null;

    public String GetAccounts(Activity activity) {
        UnityActivityInstance = activity;

        AccountManager accountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);

        Account[] accounts = accountManager.getAccountsByType("com.google");

        JSONObject json = new JSONObject();
        JSONArray jaMails = new JSONArray();

        for (Account account : accounts) {
            jaMails.put(account.name);
        }
        try {
            json.put("emails", jaMails);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }
}
