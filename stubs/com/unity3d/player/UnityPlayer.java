// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which no registry serves.
// It holds only the members that the plugin calls.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	// Unity hands the message to that GameObject's method; this stand-in prints what it gets.
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", \"" + message + "\")");
	}
}
