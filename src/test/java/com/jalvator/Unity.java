/*
 * Returns, in log order, the text of every entry tagged "Unity" that Robolectric's ShadowLog
 * holds.
 */
package com.jalvator;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What the Unity stand-in received, as "GameObject.Method(arg)".
 */
public class Unity {

	public static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item: ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
