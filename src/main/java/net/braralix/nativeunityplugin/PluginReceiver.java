/*
 * Receives the broadcast from the alarm that UnityPlugin.showNotification schedules and turns its
 * extras into a system notification. Title, message and ticker come from the string extras under
 * the keys below. Tapping the notification opens UnityPlayerNativeActivity and removes the
 * notification.
 */
package net.braralix.nativeunityplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayerNativeActivity;

public class PluginReceiver extends BroadcastReceiver {
	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String MESSAGE_KEY = "MESSAGE_KEY";
	public static final String TICKER_KEY = "TICKER_KEY";
	public static final String ID_KEY = "ID_KEY";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String title = intent.getStringExtra(PluginReceiver.TITLE_KEY);
		String message = intent.getStringExtra(PluginReceiver.MESSAGE_KEY);
		String ticker = intent.getStringExtra(PluginReceiver.TICKER_KEY);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationBuilder.setTicker(ticker);
		notificationBuilder.setSmallIcon(R.drawable.icon);
		// Sets the count badge on the notification to 1.
		notificationBuilder.setNumber(1);
		
		// Request code 0 and no flags, so every notification shares one PendingIntent that starts
		// the Unity activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
				new Intent(context, UnityPlayerNativeActivity.class), 0);
		notificationBuilder.setContentIntent(pendingIntent);
		
		notificationBuilder.setAutoCancel(true);
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		notificationBuilder.setWhen(System.currentTimeMillis());
		
		NotificationManager notificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed at 2048, so each new notification replaces the one still shown instead
		// of stacking.
		notificationManager.notify(2048, notificationBuilder.build());
		
        // Clearing the abort right after setting it leaves the broadcast's abort flag cleared when
        // onReceive returns.
        super.abortBroadcast();
        super.clearAbortBroadcast();
	}
}
