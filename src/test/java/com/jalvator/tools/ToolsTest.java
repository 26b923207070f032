/*
 * Robolectric tests of the app's tool classes: asset bundle unpacking, the network monitor, Google
 * account listing, quitting to another home screen, the device id, memory info and the native
 * progress bar. Each test drives a class through Android services that Robolectric shadows, then
 * checks the messages sent to the game through Unity.messages(), the dialogs shown, or the intents
 * and logs. Work that the code posts to the main looper runs only when idle() drains it. So a call
 * made with onAnotherThread is checked after idle().
 */
package com.jalvator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvator.Unity;
import com.jalvator.games.UnityPlayerActivityHeir;
import com.jalvator.kbl.R;
import com.jalvator.nativeprogressbar.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Before
	public void setUp() {
		// AsyncTask work then runs at once on the calling thread, so a task's result exists when
		// the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(UnityPlayerActivityHeir.class).create().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The join makes the call finish before the test goes on; anything the call posts to the main
	 * looper still waits for idle().
	 */
	private static void onAnotherThread(Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
	}

	@Test
	public void assetBundlesAreUnpackedIntoTheCache() throws Exception {
		// A zip stands in for the app's package: two entries under assets/assetbundles, one
		// nested, and one entry outside that folder. Each entry holds its own name as bytes, so an
		// unpacked file's content shows which entry it came from.
		File apk = new File(app.getCacheDir(), "app.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		for (String name: Arrays.asList("assets/assetbundles/a.bundle", "assets/assetbundles/ui/b.bundle", "assets/other.txt")) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(name.getBytes());
		}
		zip.close();
		// The resource path in the context's package info is set to this zip, so code that reads
		// the app's package reads these entries.
		ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mResDir", apk.getPath());

		new AssetBundlesManager().UnPackBundles(activity);
		AssetBundlesManager.ShowProgress(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals(app.getString(R.string.unpacking_resources), shadowOf(progress).getTitle());
		// Called from the test's thread, ShowProgress opened the dialog; called from another
		// thread, then idled, it is expected to close it.
		onAnotherThread(() -> AssetBundlesManager.ShowProgress(activity));
		idle();
		assertFalse(progress.isShowing());

		String path = app.getCacheDir().getPath() + "/assetbundles/";
		// Exactly one message is expected, naming the cache's assetbundles folder with a trailing
		// slash.
		assertEquals(Collections.singletonList("GameCore.OnReceiveAssetBundlesPath(" + path + ")"), Unity.messages());
		assertEquals("assets/assetbundles/ui/b.bundle", new String(Files.readAllBytes(new File(path, "ui/b.bundle").toPath())));
		assertTrue(new File(path, "a.bundle").exists());
		// The entry outside assets/assetbundles must not be written, not even one level up.
		assertFalse(new File(path, "../other.txt").exists());
	}

	private static void network(NetworkInfo.DetailedState state, boolean available) {
		// The arguments are state, network type, subtype, availability and connection. The network
		// counts as connected only in the CONNECTED state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, available, state == NetworkInfo.DetailedState.CONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		idle();
	}

	@Test
	public void theNetworkMonitorReportsEachChange() throws Exception {
		// Port 0 takes a free local port. The open socket lets a reachability check succeed;
		// closing it at the later step makes the next CONNECTED report no_internet.
		ServerSocket server = new ServerSocket(0);
		ConnectManager.setHostAndPort(null, server.getLocalPort());
		ConnectManager.monitorNetwork(true);
		network(NetworkInfo.DetailedState.CONNECTING, true);
		network(NetworkInfo.DetailedState.CONNECTED, true);
		network(NetworkInfo.DetailedState.DISCONNECTED, false);
		server.close();
		network(NetworkInfo.DetailedState.CONNECTED, true);
		ConnectManager.monitorNetwork(false);
		network(NetworkInfo.DetailedState.DISCONNECTED, false);
		// In order: CONNECTING shows the wait dialog; CONNECTED hides it and reports connected;
		// DISCONNECTED reports no_network; CONNECTED with the socket closed reports no_internet.
		// The last change, after monitoring is off, adds nothing.
		assertEquals(Arrays.asList("GameCore.onShowWaitDialog(true)", "GameCore.onShowWaitDialog(false)",
				"GameCore.onChangeConditionNetwork(connected)", "GameCore.onChangeConditionNetwork(no_network)",
				"GameCore.onChangeConditionNetwork(no_internet)"), Unity.messages());
	}

	@Test
	public void accountsListOnlyGoogleOnes() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@gmail.com", "com.google"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("bob@example.com", "com.example"));
		// Only the account of type com.google is listed, as a JSON object with an emails array.
		assertEquals("{\"emails\":[\"ann@gmail.com\"]}", new GMailAccountsInfo().GetAccounts(activity));
	}

	private static ResolveInfo home(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Home";
		return info;
	}

	@Test
	public void quitStartsAnotherPackagesHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Two home activities resolve, the app's own first. Quit must skip its own package and
		// start com.launcher.Home.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, Arrays.asList(home(app.getPackageName()), home("com.launcher")));
		GameApp.Quit();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.launcher.Home", started.getComponent().getClassName());
	}

	/**
	 * With the phone-state permission and a non-empty device id, get returns that id. With an
	 * empty id it returns ANDROID_ID. Without the permission it returns an empty string, even
	 * though ANDROID_ID is set.
	 */
	@Test
	public void theDeviceIdFallsBackToAndroidIdAndNeedsThePermission() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(telephony).setDeviceId("350000000000308");
		assertEquals("350000000000308", IMEI.get());
		assertEquals("0a93d4a8a02d9e0b31af495b28688b26", IMEI.getMD5());

		shadowOf(telephony).setDeviceId("");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", IMEI.get());

		shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
		assertEquals("", IMEI.get());
	}

	/**
	 * Android's part: the process's memory, which Robolectric does not give.
	 */
	@Implements(ActivityManager.class)
	public static class ShadowProcessMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// One entry is returned whatever pids are asked for; its otherPss of 1234 is expected
			// as UsedMemory unchanged.
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.otherPss = 1234;
			return new Debug.MemoryInfo[] {info};
		}
	}

	@Test
	@Config(shadows = ShadowProcessMemory.class)
	public void memoryInfoIsInKilobytes() {
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2147483648 bytes divided by 1024 gives the expected FreeMemory of 2097152 kilobytes.
		memory.availMem = 2147483648L;
		shadowOf(manager).setMemoryInfo(memory);
		String info = new MemoryUseInfo().GetInfo(activity);
		assertEquals("{\"UsedMemory\":1234,\"FreeMemory\":2097152}", info);
	}

	@Test
	public void theProgressBarShowsItsTextUntilHidden() throws Exception {
		Main.showBar("Loading");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		// The bar's layout is the content view's first child: the ProgressBar at index 0, the
		// TextView at index 1.
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		assertTrue(dialog.isShowing() && layout.getChildAt(0) instanceof ProgressBar);
		assertEquals("Loading", ((TextView) layout.getChildAt(1)).getText().toString());
		Main.hideBar();
		assertFalse(dialog.isShowing());
		// A second hide with no bar showing logs a message under the NativeProgressBar tag instead
		// of failing.
		Main.hideBar();
		assertEquals("You call hide before show", ShadowLog.getLogsForTag("NativeProgressBar").get(0).msg);

		// From a background thread, two shows and then one hide. Once idled, no dialog ever shown
		// may still be showing, so the second show must not leave an open dialog behind.
		onAnotherThread(() -> { Main.showBar("Loading"); Main.showBar("Loading"); Main.hideBar(); });
		idle();
		for (Dialog shown: ShadowDialog.getShownDialogs()) {
			assertFalse(shown.isShowing());
		}
	}
}
