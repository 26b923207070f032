package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's Session (Facebook sign-in is not rebuilt): the members that
 * FacebookActivity calls. A session has a state, an access token and its permissions; the token
 * is cached in the app's SharedPreferences. Opening with the login UI, and asking for new
 * permissions, start Facebook's login screen (action LOGIN_ACTION) for a result, which
 * onActivityResult takes: RESULT_OK with EXTRA_ACCESS_TOKEN and EXTRA_PERMISSIONS opens the
 * session, any other result closes it. State changes reach the callbacks through the main looper.
 */
public class Session {

	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 0xface;
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_PERMISSIONS = "permissions";

	private static final String CACHE = "com.facebook.Session";
	private static final String KEY_STATE = "com.facebook.Session.state";

	private static Session activeSession = null;

	private final Context mContext;
	private SessionState mState;
	private String mAccessToken;
	private ArrayList<String> mPermissions;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity mActivity;
		private StatusCallback mCallback = null;
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity mActivity;
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mActivity = activity;
			mPermissions = permissions;
		}
	}

	/**
	 * A new session finds the cached token, if there is one.
	 */
	public Session(Context context) {
		mContext = context.getApplicationContext();
		SharedPreferences cache = cache();
		mAccessToken = cache.getString(EXTRA_ACCESS_TOKEN, null);
		mPermissions = new ArrayList<String>(Arrays.asList(cache.getString(EXTRA_PERMISSIONS, "").split(",")));
		mState = mAccessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens the cached token as the active session, without the login UI and without posting a
	 * state change, since nothing listens yet; null when none is cached.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		if (session.mState != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.mState = SessionState.OPENED;
		return session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && session.mState != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.openForPublish(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(KEY_STATE, session.mState.name());
		bundle.putString(EXTRA_ACCESS_TOKEN, session.mAccessToken);
		bundle.putStringArrayList(EXTRA_PERMISSIONS, session.mPermissions);
	}

	/**
	 * The caching strategy is not used: this stand-in always caches in SharedPreferences.
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String state = bundle.getString(KEY_STATE);
		if (state == null) {
			return null;
		}
		Session session = new Session(context);
		session.mState = SessionState.valueOf(state);
		session.mAccessToken = bundle.getString(EXTRA_ACCESS_TOKEN);
		session.mPermissions = bundle.getStringArrayList(EXTRA_PERMISSIONS);
		session.addCallback(callback);
		return session;
	}

	/**
	 * Opens a cached token at once; else starts the login screen.
	 */
	public void openForPublish(OpenRequest request) {
		addCallback(request.mCallback);
		if (mState == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.OPENING, null);
			startLogin(request.mActivity, request.mPermissions);
		}
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		startLogin(request.mActivity, request.mPermissions);
	}

	private void startLogin(Activity activity, List<String> permissions) {
		Intent intent = new Intent(LOGIN_ACTION).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	/**
	 * Ends a login started here: the granted token and permissions open the session and are
	 * cached; a canceled login closes it with FacebookOperationCanceledException, a failed one with
	 * FacebookAuthorizationException.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			mAccessToken = token;
			mPermissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
			cache().edit()
					.putString(EXTRA_ACCESS_TOKEN, token)
					.putString(EXTRA_PERMISSIONS, TextUtils.join(",", mPermissions))
					.commit();
			setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in canceled"));
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("Log in failed"));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		cache().edit().clear().commit();
		mAccessToken = null;
		mPermissions = new ArrayList<String>();
		setState(SessionState.CLOSED, null);
	}

	/**
	 * A callback is held once, however often it is added.
	 */
	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	private SharedPreferences cache() {
		return mContext.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	/**
	 * The callbacks held when the main looper runs the change are called.
	 */
	private void setState(final SessionState state, final Exception exception) {
		mState = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback: new ArrayList<StatusCallback>(mCallbacks)) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}
}
