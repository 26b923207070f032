package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException (Facebook sign-in is not rebuilt).
 */
public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
