/*
 * A Java bridge called from Unity. The constructor captures UnityPlayer.currentActivity into
 * static fields, which the static helpers and AppRater depend on, so an instance must exist before
 * anything else is called. Dialog, toast, rate-prompt and immersive-mode work is posted with
 * runOnUiThread, since the calls can come from a thread other than the UI thread. Dialog buttons
 * report back through DialogOnClicker messages to a named GameObject. A notification is a one-shot
 * alarm that broadcasts to PluginReceiver, and the alarm manager and pending intent stay on the
 * instance so cancelNotification can withdraw it.
 */
package net.braralix.nativeunityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class UnityPlugin {

	public final static String TAG = "BraraLixUnityPlugin";
	
	/**
	 * Static and shared with AppRater; each new instance overwrites it.
	 */
	public static Activity activity;
	/**
	 * Application context, used for toasts and the package name.
	 */
	private static Context context;
	
	@SuppressWarnings("deprecation")
	private Vibrator vibrator;
	
	/**
	 * Both stay null until the first showNotification call, so cancelNotification does nothing
	 * before then.
	 */
	private AlarmManager alarmManager;
	public PendingIntent pendingAlarmIntent;
	
	public UnityPlugin() {
		// currentActivity must already be set, or the next line throws a NullPointerException.
		activity = UnityPlayer.currentActivity;
		context = activity.getApplicationContext();
		
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	
	
	// *************************
	// ***** Rate Me Setup *****
	// *************************
	
	public void showRateMe(final String rateAppTitle, final String rateAppMessage,
			final String rateAppButtonRate, final String rateAppButtonLater, final String rateAppButtonNever) {
		// AppRater builds and shows a dialog, which has to happen on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AppRater.rateMe(activity, rateAppTitle, rateAppMessage,
						rateAppButtonRate, rateAppButtonLater, rateAppButtonNever);
	        }
	    });
	}
	
	
	
	/**
	 * Shows an Android toast.
	 * 
	 * @param message the message to display
	 * @param duration the toast duration
	 */
	public void showToast(final String message, final int duration) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Duration goes straight to Toast, so it is expected to be Toast.LENGTH_SHORT or
				// Toast.LENGTH_LONG.
				Toast.makeText(context, message, duration).show();
	        }
	    });
	}

	/**
	 * Vibrates on Android
	 */
	@SuppressWarnings("deprecation")
	public void vibrate(long miliSeconds) {
		// On devices without a vibrator this is a silent no-op.
		if (vibrator.hasVibrator()) {
			vibrator.vibrate(miliSeconds);
		}
	}

	/**
	 * Cancels vibrations on Android
	 */
	public void vibrateCancel() {
		if (vibrator.hasVibrator()) {
			vibrator.cancel();
		}
	}


	public void showAlertDialogOk(final String gameObjectName, final String methodName, final String title,
									final String message, final String textOnButton) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			 
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				// With cancel disabled, the button is the only way to close the dialog, so Unity
				// always gets the callback.
				alertDialogBuilder.setCancelable(false);
				
				// The single button sits in the negative slot.
				alertDialogBuilder.setNegativeButton(textOnButton, new DialogOnClicker(gameObjectName, methodName));
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	        }
	    });
	}

	public void showAlertDialogOkCancel(final String gameObjectName, final String methodNameOk, final String methodNameCancel,
											final String title, final String message, final String textOnOkButton, final String textOnCancelButton) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			 
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setCancelable(false);
				
				// Each button gets its own DialogOnClicker, so Unity learns the choice from which
				// method name is called.
				alertDialogBuilder.setPositiveButton(textOnOkButton, new DialogOnClicker(gameObjectName, methodNameOk));
				alertDialogBuilder.setNegativeButton(textOnCancelButton, new DialogOnClicker(gameObjectName, methodNameCancel));
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	        }
	    });
	}
	
	public void showAlertDialogOkMaybeCancel(final String gameObjectName, final String methodNameOk, final String methodNameMaybe, final String methodNameCancel,
											final String title, final String message, final String textOnOkButton,
											final String textOnMaybeButton, final String textOnCancelButton) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			 
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setCancelable(false);
				
				alertDialogBuilder.setPositiveButton(textOnOkButton, new DialogOnClicker(gameObjectName, methodNameOk));
				alertDialogBuilder.setNeutralButton(textOnMaybeButton, new DialogOnClicker(gameObjectName, methodNameMaybe));
				alertDialogBuilder.setNegativeButton(textOnCancelButton, new DialogOnClicker(gameObjectName, methodNameCancel));
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	        }
	    });
	}
	
	/**
	 * setSystemUiVisibility replaces the whole flag set rather than adding to the flags already
	 * set.
	 */
	public void turnImmersiveModeOn() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Hide the nav bar and status bar; they only reappear temporarily on swipe
				activity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	        }
	    });
	}

	/**
	 * Swapping in layout-only flags clears HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE_STICKY set by
	 * turnImmersiveModeOn.
	 */
	public void turnImmersiveModeOff() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Show the system bars again while keeping the content laid out behind them
				activity.getWindow()
						.getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	        }
	    });
	}

	public void showNotification(String message, int seconds, String title, String ticker, int id) {
		Intent intent = new Intent(context, PluginReceiver.class);
		intent.putExtra(PluginReceiver.TITLE_KEY, title);
		intent.putExtra(PluginReceiver.MESSAGE_KEY, message);
		intent.putExtra(PluginReceiver.TICKER_KEY, ticker);
		
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on every call, so
		// the new extras replace the old ones and setting the alarm replaces any one still
		// pending.
		pendingAlarmIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device. With seconds = 60
		// the alarm fires one minute after the call. The delay is counted in long, so long delays
		// don't wrap.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, pendingAlarmIntent);
	}
	
	
	public void cancelNotification() {
		// Cancels the most recently scheduled alarm, since each call reuses the same
		// PendingIntent.
		if (alarmManager != null && pendingAlarmIntent != null) {
			alarmManager.cancel(pendingAlarmIntent);
		}
	}
	
	public int getUptime() {
		// Whole seconds since boot, including sleep, truncated; for example 3,725,400 ms gives
		// 3725.
		return (int)(SystemClock.elapsedRealtime() / 1000);
	}

	public static String getAppVersion() {
		try {
			// Reads the versionName of this app's own package.
			return activity.getPackageManager().getPackageInfo(getAppPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
		// Reached only after NameNotFoundException, leaving callers with null.
		return null;
	}

	public static String getAppPackageName() {
		// Static, but it needs context, which the constructor sets.
		return context.getPackageName();
	}

}
