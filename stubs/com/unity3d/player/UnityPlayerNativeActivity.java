// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerNativeActivity, which no registry
// serves: an empty activity that, as Unity's player does when it starts, becomes the current one.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
