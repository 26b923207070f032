package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookOperationCanceledException (Facebook sign-in is not rebuilt).
 */
public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
