/*
 * Runs FacebookActivity with an "action" extra (0 log in, 1 log out, 2 app request, as the tests
 * use them) and a "request" Bundle, answers its login screens and web dialogs through Robolectric,
 * and checks the messages sent to GameCore. setUp clears the active Session so each test starts
 * logged out. The last test checks that RequestHandlerActivity, opened by a link, brings the game
 * activity forward and hands the link out once.
 */
package com.jalvator.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.jalvator.Unity;
import com.jalvator.games.UnityPlayerActivityHeir;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * "TOKEN" is the access token that answerLogin returns.
	 */
	private static final String LOGGED_IN = "GameCore._SNFBCB_OnLoginSuccess(TOKEN)";
	private static final String LOGGED_OUT = "GameCore._SNFBCB_OnLoginCancel()";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Session.setActiveSession(null);
	}

	/**
	 * Idles the main looper after setup so that work the activity posted has run before the test
	 * checks messages.
	 */
	private static ActivityController<FacebookActivity> start(int action, Bundle request) {
		Intent intent = new Intent().putExtra("action", action).putExtra("request", request);
		ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Takes the next activity started for a result, checks that it is the login screen, and
	 * answers it with the given code, the token and the granted permissions.
	 */
	private static void answerLogin(Activity activity, int resultCode, String... permissions) {
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Session.LOGIN_ACTION, login.getAction());
		Intent data = new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, "TOKEN")
				.putStringArrayListExtra(Session.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions)));
		shadowOf(activity).receiveResult(login, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Login takes two rounds, the first granting public_profile and the second adding
	 * publish_actions; the activity has to finish after the second.
	 */
	private static void logIn() {
		ActivityController<FacebookActivity> login = start(0, null);
		answerLogin(login.get(), Activity.RESULT_OK, "public_profile");
		answerLogin(login.get(), Activity.RESULT_OK, "public_profile", "publish_actions");
		assertTrue(login.get().isFinishing());
		login.pause().stop().destroy();
	}

	@Test
	public void loginAsksForPublishActionsThenSendsTheToken() {
		logIn();
		assertEquals(Collections.singletonList(LOGGED_IN), Unity.messages());
		// With the active session cleared, a new login sends the token again without any screen
		// being answered, so the token is taken from a cache.
		Session.setActiveSession(null);
		start(0, null);
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_IN), Unity.messages());
	}

	@Test
	public void aCanceledLoginIsReported() {
		ActivityController<FacebookActivity> login = start(0, null);
		// Answering the screen with a cancel sends the cancel message and no token.
		answerLogin(login.get(), Activity.RESULT_CANCELED);
		assertEquals(Collections.singletonList(LOGGED_OUT), Unity.messages());
	}

	@Test
	public void logoutClearsTheCachedToken() {
		logIn();
		// Logout sends the cancel message and leaves a new Session in CREATED, with no cached
		// token to open.
		start(1, null);
		assertEquals(Arrays.asList(LOGGED_IN, LOGGED_OUT), Unity.messages());
		assertEquals(SessionState.CREATED, new Session(app).getState());
	}

	/**
	 * Opens an app request with a message, then either completes its dialog with a request id and
	 * two recipients or cancels it.
	 */
	private static void request(boolean answered) {
		Bundle request = new Bundle();
		request.putString("message", "Join me");
		start(2, request);
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		if (answered) {
			Bundle answer = new Bundle();
			answer.putString("request", "1");
			// Recipients arrive as to[0], to[1] and so on; the report joins them as "A,B".
			answer.putString("to[0]", "A");
			answer.putString("to[1]", "B");
			dialog.complete(answer);
		} else {
			dialog.cancel();
		}
	}

	@Test
	public void anAppRequestReportsItsRecipients() {
		logIn();
		request(true);
		request(false);
		assertEquals(Arrays.asList(LOGGED_IN, "GameCore._SNFBCB_RequestDone({\"success\":1,\"fbUIDs\":\"A,B\"})",
				"GameCore._SNFBCB_RequestDone({\"success\":0})"), Unity.messages());
	}

	@Test
	public void aRequestNeedsALogin() {
		// Without a login, the request activity finishes at once and sends nothing.
		ActivityController<FacebookActivity> controller = start(2, new Bundle());
		assertTrue(controller.get().isFinishing());
		assertEquals(0, Unity.messages().size());
	}

	@Test
	public void aRequestLinkIsStoredAndReturnedOnce() {
		Robolectric.buildActivity(UnityPlayerActivityHeir.class).setup();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kbl://request?id=7"));
		Robolectric.buildActivity(RequestHandlerActivity.class, link).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(UnityPlayerActivityHeir.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing game activity
		// is brought forward.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
		assertEquals("kbl://request?id=7", RequestHandlerActivity.getRequestUrl());
		// Reading the stored link clears it, so the second read gives null.
		assertNull(RequestHandlerActivity.getRequestUrl());
	}
}
