/*
 * Forwards a dialog button click to Unity by sending the named method on the named GameObject an
 * empty-string message, then cancels the dialog.
 */
package net.braralix.nativeunityplugin;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class DialogOnClicker implements DialogInterface.OnClickListener {
	
	private String gameObjectName;
	private String methodName;
	
	public DialogOnClicker(String gameObjectName, String methodName) {
		this.gameObjectName = gameObjectName;
		this.methodName = methodName;
	}

	public void onClick(DialogInterface dialog, int which) {
	    UnityPlayer.UnitySendMessage(gameObjectName, methodName, "");
	    dialog.cancel();
	}
}
