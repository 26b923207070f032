/*
 * Runs one Facebook SDK operation chosen by the launching intent's "action" extra: login, logout
 * or an app-request dialog. It reports the outcome to Unity with UnitySendMessage on the
 * "GameCore" object and finishes itself. onCreate makes sure an active Session exists, then
 * dispatches the action. Session state changes arrive in SessionStatusCallback, which is
 * registered in onStart and removed in onStop, and it routes them to loginCallback or
 * logoutCallback. Request results go back to Unity as a small JSON string.
 */
package com.jalvator.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;


public class FacebookActivity extends Activity {
	/**
	 * The "action" intent extra is an ordinal into this enum, so reordering the constants changes
	 * what the callers' integers select.
	 */
	public enum Action {LOGIN, LOGOUT, REQUEST}

	private static final String TAG = "FacebookActivity";
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private String gameObjectName = "GameCore";
	final private String LoginCallback = "_SNFBCB_OnLoginSuccess";
	final private String LogoutCallback = "_SNFBCB_OnLoginCancel";
	final private String RequestCallback = "_SNFBCB_RequestDone";
	/**
	 * Stays LOGIN when the extra is missing (read as 0) or out of range.
	 */
	private Action action = Action.LOGIN;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Session session = Session.getActiveSession();
		
		// An existing active session is reused. Otherwise a session is restored from saved state,
		// then from the token cache, and only as a last resort created fresh, so the static calls
		// below always find a non-null active session.
		if(session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if(session == null) {
				session = Session.openActiveSessionFromCache(this);
			}
			if(session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}
		
		final Intent intent = getIntent();
		
		int act = intent.getIntExtra("action", 0);
		// Ignores bad ordinals, which would otherwise throw: for example act 3 or -1 leaves action
		// as LOGIN.
		if (act >= 0 && act < Action.values().length) {
			action = Action.values()[act];
		}

		switch (action) {
		case LOGIN:
			login();
			break;
			
		case LOGOUT:
			logout();
			break;
		
		case REQUEST:
			request(intent.getBundleExtra("request"));
			break;
			
		default:
			break;
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of the SDK's login or permission screens to the session, which is what
		// eventually fires statusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart() {
		// The callback is attached only while the activity is started, so state changes after
		// onStop are not routed to this activity.
		Session.getActiveSession().addCallback(statusCallback);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving lets onCreate restore the same session through restoreSession after the activity
		// is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
		super.onSaveInstanceState(outState);
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Cancellation or an authorization failure counts as a failed login, which then logs
			// out. Otherwise an open session means success, a closed one means logout, and
			// intermediate states send nothing.
			if (exception instanceof FacebookOperationCanceledException ||
				exception instanceof FacebookAuthorizationException) {
				loginCallback(false);
			} else {
				if (session.isOpened()) {
					loginCallback(true);				
				} else if (session.isClosed()) {
					logoutCallback();
				}
			}
		}	
	 }

	private void login() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // A token loaded from the cache is opened directly with publish_actions. A session
            // that is already open reports success at once. Any other state opens with the login
            // UI allowed.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            	session.openForPublish(new Session.OpenRequest(this)
            		.setCallback(statusCallback)
            		.setPermissions(Arrays.asList("publish_actions")));
            } else if (session.isOpened()) {
        		loginCallback(true);
            } else {
            	session = Session.openActiveSession(this, true, statusCallback);
            }
        }
    }
	 
	 private void loginCallback(boolean succeeded) {
		 if (succeeded) {
			 Session session = Session.getActiveSession();
			 // Acts only for the LOGIN action, so a session opening during another action sends
			 // nothing to Unity. Without publish_actions it asks for that permission, and the next
			 // state change comes back here.
			 if (session != null && action.equals(Action.LOGIN)) {
				 if (session.getPermissions().contains("publish_actions")) {
					 Log.d(TAG, "Login succeeded");
					 finish();
					 callback(LoginCallback, session.getAccessToken());	
				 } else {
		             session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("publish_actions")));		                    
		         }
			 }			 
		 } else {
			 Log.d(TAG, "Login failed");
			 // A failed login is reported to Unity through the logout path.
			 logout();
		 }		 
	 }
	 
	 private void logout() {
		 Session session = Session.getActiveSession();
		 // An already closed or missing session is reported immediately. Otherwise the report
		 // waits for statusCallback to see the closed state.
		 if (session == null || session.isClosed()) {
			 logoutCallback();
		 } else {
		 session.closeAndClearTokenInformation();		 
		 }
	 }
	 
	 private void logoutCallback() {
		 Log.d(TAG, "Logout succeeded");
		 finish();
		 callback(LogoutCallback);
	 }
	 
	 private void request(Bundle parameters) {
			Session session = Session.getActiveSession();
			// Without an open session the activity finishes and sends nothing to Unity.
			if(session == null || !session.isOpened()) {
				Log.d(TAG, "Need to be logged in");
				finish();
			} else {
				if (parameters != null) {
					WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this,
					    session,
					    parameters))
					    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
					        @Override
					        public void onComplete(Bundle values,
					            FacebookException error) {
					        	// Recipients come back as numbered keys. For example, to[0]="11"
					        	// and to[1]="22" join to "11,22", and the loop stops at the first
					        	// missing index. A missing "request" key or missing recipients are
					        	// reported as 0, whether the user canceled or an error occurred.
					        	if(values != null && values.containsKey("request") && values.containsKey("to[0]")) {
					        		String fbUIDs = values.getString("to[0]");
					        		String key = "to[1]";
					        		int id = 1;
					        		while(values.containsKey(key))
					        		{
					        			fbUIDs = fbUIDs.concat(",").concat(values.getString(key));
					        			++id;
				        				key = String.format("to[%d]", id);
					        		}
					        		requestDone(1, fbUIDs);
					        	} else {
					        		if(error instanceof FacebookOperationCanceledException) {
					        			Log.d(TAG, "Request canceled by user");
					        		}
					            	requestDone(0);
					        	}
					        }
					    })
					    .build();
					requestsDialog.show();	
				} else {
					Log.e(TAG, "parameters is null");
				}
			}
	 }
	 
	private boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	 /**
	  * A missing name is only logged. A null parameter is sent as an empty string.
	  * NoClassDefFoundError is caught before Error, its superclass, so a missing Unity runtime is
	  * logged and does not crash the activity.
	  */
	 private void callback(final String gameObjectName, final String methodName, final String parameter) {
		 if (isNullOrEmpty(gameObjectName)) {
			 Log.e(TAG, "gameObjectName not specified");
		 }
		 else if (isNullOrEmpty(methodName)) {
			 Log.e(TAG, "methodName not specified");
		 }
		 else {
			 String par = parameter == null ? "" : parameter;
			 try {
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, par);
			 } catch (NoClassDefFoundError e) {
				 Log.e(TAG, "Class UnityPlayer not found");
			 } catch	(Error err) {
				 Log.e(TAG, String.format("%s\n%s", err.getMessage(), err.getStackTrace()));
			 } catch (Exception ex) {
				 Log.e(TAG, String.format("%s\n%s", ex.getMessage(), ex.getStackTrace()));
			 }
		 }
	 }
	 
	 private void callback(final String methodName, final String parameter) {
		 callback(gameObjectName, methodName, parameter);
	 }
	 
	 private void callback(final String methodName) {
		 callback(gameObjectName, methodName, null);
	 }
	 
	 private void requestDone(int res) {
		 requestDone(res, null);
	 }
	 
	 /**
	  * For example, res 1 with "11,22" gives {"success":1,"fbUIDs":"11,22"}, while res 0 with no
	  * IDs gives {"success":0}.
	  */
	 private void requestDone(int res, String fbUIDs) {
		 String jsonResult;
		 if(isNullOrEmpty(fbUIDs)) {
			 jsonResult = String.format("{\"success\":%d}", res);
		 } else {
			 jsonResult = String.format("{\"success\":%d,\"fbUIDs\":\"%s\"}", res, fbUIDs);
		 }
		 finish();
		 callback(RequestCallback, jsonResult);
	 }
}
