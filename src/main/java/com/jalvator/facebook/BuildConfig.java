package com.jalvator.facebook;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}
