package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's WebDialog (Facebook is not rebuilt): a plain Dialog. complete
 * takes the user's answer (for a request: "request" and "to[0]", "to[1]", ...) and hands it to
 * the OnCompleteListener; closing the dialog otherwise reports FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {

	private OnCompleteListener mListener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		mListener = listener;
	}

	public void complete(Bundle values) {
		finish(values, null);
	}

	@Override
	public void dismiss() {
		finish(null, new FacebookOperationCanceledException("Dialog closed"));
	}

	private void finish(Bundle values, FacebookException error) {
		OnCompleteListener listener = mListener;
		mListener = null;
		super.dismiss();
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	public static class RequestsDialogBuilder {
		private final Context mContext;
		private OnCompleteListener mListener = null;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mListener);
		}
	}
}
