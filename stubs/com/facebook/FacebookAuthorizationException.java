package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookAuthorizationException (Facebook sign-in is not rebuilt).
 */
public class FacebookAuthorizationException extends FacebookException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
