package com.jalvator.nativeprogressbar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

/**
 * Static helper for one non-cancelable progress dialog shown over the current Unity activity.
 */
public class Main {

	private static final String TAG = "NativeProgressBar";
	private static Dialog dialog = null;
	private static Activity activity = null;
	
	public static void showBar(final String message) {

		// Only one dialog at a time; calls while one is shown are ignored.
		if (dialog == null) {
			activity = UnityPlayer.currentActivity;
			
			activity.runOnUiThread(new Runnable() {
			    public void run() {
					// Checked again on the UI thread: an earlier call's dialog may not have been built yet.
					if (dialog != null) {
						return;
					}
					dialog = new Dialog(activity);					
					
					dialog.setCancelable(false);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					LinearLayout linearLayout = new LinearLayout(activity);
					linearLayout.setGravity(Gravity.CENTER);
					linearLayout.addView(new ProgressBar(activity));

					TextView textView = new TextView(activity);
					// Padding is added only when there is text, so an empty message leaves just
					// the spinner.
					if (!message.isEmpty()) {
						textView.setPadding(10, 10, 10, 10);
					}
					textView.setTextColor(Color.WHITE);
					textView.setText(message);
					textView.setTextSize(17);
					linearLayout.addView(textView);
					dialog.setContentView(linearLayout);
					
					// remove FLAG_DIM_BEHIND
					dialog.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
					// just set a TRANSPARENT background for windows root view ...
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					// set the layout gravity of the window to bottom
					dialog.getWindow().setGravity(Gravity.BOTTOM);
					// Lifts the bottom-aligned window by a quarter of the screen height.
					dialog.getWindow().getAttributes().verticalMargin = 0.25f;
					dialog.show();
			        
			    }
			});
		}
	}

	/**
	 * Dismisses and forgets the dialog, so the next showBar builds a fresh one. Runs on the UI
	 * thread, after the task of any showBar called before it.
	 */
	public static void hideBar() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog == null) {
					Log.d(TAG, "You call hide before show");			
				} else {
					dialog.dismiss();
					dialog = null;
				}		
			}
		});
	}


}
