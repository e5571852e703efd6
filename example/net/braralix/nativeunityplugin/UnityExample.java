/*
 * Runs a script of plugin calls from the calls system property inside a Robolectric-started Unity
 * activity and prints what each call visibly changed. For every step it first records the latest
 * dialog, the latest toast, the number of posted notifications, the decor view's system UI flags
 * and whether the vibrator runs. It then taps a button, advances the clock and fires due alarms,
 * or invokes a UnityPlugin method through call. Finally it drains the main looper and compares
 * against the record. The record must be taken before the step, since only differences from it are
 * printed.
 */
package net.braralix.nativeunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part under Robolectric, Android's host here: starts Unity's activity, creates
 * UnityPlugin as Unity's AndroidJavaObject does and runs the steps of -Dcalls, separated by ";".
 * A step is "method|arg|..." (a public UnityPlugin method), "tap|<button text>" (a tap on the open
 * dialog) or "wait|<seconds>" (time passes; alarms that come due fire). After each step it prints
 * what changed on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		// setup() runs the activity through creation, so the stub's onCreate has set
		// UnityPlayer.currentActivity before UnityPlugin is constructed and called.
		Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		UnityPlugin plugin = new UnityPlugin();
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		View decor = activity.getWindow().getDecorView();

		// With the property unset, the empty string splits into one empty step, which call rejects
		// with IllegalArgumentException because no method has an empty name.
		for (String step : System.getProperty("calls", "").split(";")) {
			// Limit -1 keeps trailing empty fields, so "showToast||1" or "m|a|" still passes an
			// empty string and keeps the argument count: "m|a|" gives ["m", "a", ""].
			String[] args = step.split("\\|", -1);
			Dialog dialog = ShadowDialog.getLatestDialog();
			Toast toast = ShadowToast.getLatestToast();
			int posted = shadowOf(notifications).size();
			int bars = decor.getSystemUiVisibility();
			boolean vibrating = shadowOf(vibrator).isVibrating();
			System.out.println("> " + step);

			if (args[0].equals("tap")) {
				// The tap goes to the dialog recorded before this step and clicks every visible
				// button whose text matches; no match does nothing, and if no dialog was ever
				// shown, dialog is null and shownButtons throws NullPointerException.
				for (Button button : shownButtons(dialog)) {
					if (button.getText().toString().equals(args[1])) {
						button.performClick();
					}
				}
			} else if (args[0].equals("wait")) {
				// idleFor advances Robolectric's clock, and with it SystemClock.elapsedRealtime;
				// the loop then fires each scheduled alarm whose trigger time has been reached, so
				// an alarm set 60 s ahead fires on "wait|60".
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(args[1])));
				for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
					if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
						alarms.fireAlarm(alarm);
					}
				}
			} else {
				Object result = call(plugin, args);
				// Method.invoke returns null for void methods, so only real return values are
				// printed.
				if (result != null) {
					System.out.println("  returns " + result);
				}
			}
			// Posted work such as showing a dialog, toast or notification runs here, before the
			// checks below look for it.
			shadowOf(Looper.getMainLooper()).idle();

			Dialog opened = ShadowDialog.getLatestDialog();
			// When no dialog was ever shown, both values are null, and the first comparison stops
			// the check before isShowing is reached; any dialog found is cast to AlertDialog.
			if (opened != dialog && opened.isShowing()) {
				StringBuilder buttons = new StringBuilder();
				for (Button button : shownButtons(opened)) {
					buttons.append(" [").append(button.getText()).append("]");
				}
				System.out.println("  dialog: " + shadowOf(opened).getTitle() + " / "
						+ shadowOf((AlertDialog) opened).getMessage() + buttons);
			}
			if (ShadowToast.getLatestToast() != toast) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<Notification> all = shadowOf(notifications).getAllNotifications();
			// Only the newest notification is printed, even if the step posted several.
			if (all.size() > posted) {
				Notification n = all.get(all.size() - 1);
				System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (ticker " + n.tickerText + ")");
			}
			if (decor.getSystemUiVisibility() != bars) {
				// Any flag change is reported, classed as hidden or shown by the hide-navigation
				// bit alone.
				boolean hidden = (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
				System.out.println(hidden ? "  system bars hidden" : "  system bars shown");
			}
			// vibrating holds the state before the step, so true here means it has since stopped.
			if (shadowOf(vibrator).isVibrating() != vibrating) {
				System.out.println(vibrating ? "  vibration stopped"
						: "  vibrating for " + shadowOf(vibrator).getMilliseconds() + " ms");
			}
		}
	}

	/** The dialog's visible buttons: positive, neutral, negative. */
	private static List<Button> shownButtons(Dialog dialog) {
		// AlertDialog keeps a view for all three buttons, so unused ones are filtered out by
		// visibility; the order is positive, neutral, negative, and the cast requires an
		// AlertDialog.
		List<Button> shown = new ArrayList<>();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = ((AlertDialog) dialog).getButton(which);
			if (button.getVisibility() == View.VISIBLE) {
				shown.add(button);
			}
		}
		return shown;
	}

	/** Calls the public UnityPlugin method of that name and argument count, as Unity's Call does. */
	private static Object call(UnityPlugin plugin, String[] args) throws Exception {
		// getMethods also lists public methods inherited from Object, and among same-name
		// overloads with equal argument counts the first one listed wins, in an order Java does
		// not specify.
		for (Method method : UnityPlugin.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(args[0]) && types.length == args.length - 1) {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String arg = args[i + 1];
					// Only int and long parameters are parsed ("vibrate|300" gives 300 of the
					// declared type); a non-number throws NumberFormatException, and any other
					// non-String parameter makes invoke throw IllegalArgumentException.
					values[i] = types[i] == int.class ? Integer.valueOf(arg)
							: types[i] == long.class ? (Object) Long.valueOf(arg) : arg;
				}
				// An exception thrown by the plugin method arrives wrapped in
				// InvocationTargetException and ends run.
				return method.invoke(plugin, values);
			}
		}
		throw new IllegalArgumentException("UnityPlugin has no " + args[0] + " with " + (args.length - 1) + " arguments");
	}
}
