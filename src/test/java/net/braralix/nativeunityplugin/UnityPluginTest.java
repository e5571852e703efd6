/*
 * Tests UnityPlugin the way Unity drives it: a fresh stub Unity activity, new UnityPlugin(), then
 * its public methods, with results read through Robolectric shadows. Because the UnityPlayer stub
 * reports UnitySendMessage by printing, each test redirects System.out into a buffer that
 * assertSent searches. The buffer is restored afterwards. The helpers drain the main looper before
 * inspecting, so dialogs and toasts the plugin posts have actually appeared. The tests fix the
 * rate-me flow with its store fallback, dialog callbacks and cancel rules, vibration, immersive
 * flags, the alarm-driven notification, uptime and manifest values.
 */
package net.braralix.nativeunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Drives the plugin as Unity does: Unity's activity started, new UnityPlugin(), its public methods. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
	private static final String PACKAGE = "net.braralix.nativeunityplugin";
	/**
	 * Collects everything printed during a test, including UnitySendMessage lines from the stub.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	/**
	 * Captured at construction, before startUnity replaces System.out, so restoreOut can put the
	 * real stream back; JUnit builds a new instance per test.
	 */
	private final PrintStream stdout = System.out;
	private Activity activity;
	private UnityPlugin plugin;
	private ShadowAlarmManager alarms;

	@Before
	public void startUnity() {
		// Redirected before the activity starts, so output from startup is captured too; autoflush
		// keeps the buffer current for each assertion.
		System.setOut(new PrintStream(unity, true));
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		plugin = new UnityPlugin();
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/**
	 * Checks the newest AlertDialog after draining the looper; visible button texts, in positive,
	 * neutral, negative order, must equal buttons exactly, so rate-me has Rate positive, Later
	 * neutral and Never negative.
	 */
	private static AlertDialog shownDialog(String title, String message, String... buttons) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
		List<String> shown = new ArrayList<>();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
				shown.add(dialog.getButton(which).getText().toString());
			}
		}
		assertEquals(Arrays.asList(buttons), shown);
		return dialog;
	}

	/**
	 * Every button tested must close its dialog, or the final assertion fails.
	 */
	private static void tap(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private void assertSent(String gameObject, String method) {
		// Matches the stub's print format with an empty message; contains also matches earlier
		// sends, so each assertion in one test checks a different method name.
		assertTrue(unity.toString(), unity.toString().contains("UnitySendMessage(" + gameObject + ", " + method + ", \"\")"));
	}

	private AlertDialog rateMe() {
		plugin.showRateMe("Rate us", "Like it?", "Rate", "Later", "Never");
		return shownDialog("Rate us", "Like it?", "Rate", "Later", "Never");
	}

	/**
	 * True means showRateMe created a new dialog, judged only by the identity of the newest
	 * AlertDialog before and after.
	 */
	private boolean rateMeShowsAgain() {
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		plugin.showRateMe("Rate us", "Like it?", "Rate", "Later", "Never");
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog() != last;
	}

	private void installStore(String uri) {
		// Makes an ACTION_VIEW intent for exactly this URI resolve; without it nothing resolves,
		// as in the no-store test.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
	}

	@Test
	public void rateMeShowsItsDialog() {
		rateMe();
	}

	@Test
	public void rateMeNeverAndLater() {
		tap(rateMe(), AlertDialog.BUTTON_NEUTRAL);
		// Later (neutral) leaves rate-me able to ask again; Never (negative) stops it.
		assertTrue(rateMeShowsAgain());
		tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(rateMeShowsAgain());
	}

	@Test
	public void rateMeWithoutStoreClosesAndAsksAgain() {
		tap(rateMe(), AlertDialog.BUTTON_POSITIVE);
		// With no store resolving, Rate starts no activity and rate-me keeps asking.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(rateMeShowsAgain());
	}

	@Test
	public void rateMeOpensGooglePlayFirst() {
		// Amazon is registered first, so choosing market shows that registration order does not
		// decide the store.
		installStore("amzn://apps/android?p=" + PACKAGE);
		installStore("market://details?id=" + PACKAGE);
		tap(rateMe(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
		// Once a store has opened, rate-me does not ask again.
		assertFalse(rateMeShowsAgain());
	}

	@Test
	public void rateMeOpensAmazonWithoutGooglePlay() {
		installStore("amzn://apps/android?p=" + PACKAGE);
		tap(rateMe(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("amzn://apps/android?p=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void toastShowsTextForDuration() {
		plugin.showToast("Hello", Toast.LENGTH_LONG);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void vibrateAndCancel() {
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		plugin.vibrate(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		plugin.vibrateCancel();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void noVibrationWithoutVibrator() {
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		// With no vibrator reported, the plugin is expected to skip vibrating entirely.
		shadowOf(vibrator).setHasVibrator(false);
		plugin.vibrate(300);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void dialogsSendTheTappedButtonsMethod() {
		plugin.showAlertDialogOk("Menu", "OnOk", "Saved", "Game saved.", "Ok");
		// The single button of the Ok dialog sits at the negative position, the only visible one.
		tap(shownDialog("Saved", "Game saved.", "Ok"), AlertDialog.BUTTON_NEGATIVE);
		assertSent("Menu", "OnOk");

		plugin.showAlertDialogOkCancel("Menu", "OnYes", "OnNo", "Quit?", "Leave the game?", "Yes", "No");
		tap(shownDialog("Quit?", "Leave the game?", "Yes", "No"), AlertDialog.BUTTON_NEGATIVE);
		assertSent("Menu", "OnNo");

		plugin.showAlertDialogOkMaybeCancel("Menu", "OnSave", "OnMaybe", "OnDrop", "Save?", "Keep it?", "Save", "Maybe", "Drop");
		tap(shownDialog("Save?", "Keep it?", "Save", "Maybe", "Drop"), AlertDialog.BUTTON_NEUTRAL);
		assertSent("Menu", "OnMaybe");
		// Shown a second time because the neutral tap closed the first dialog.
		plugin.showAlertDialogOkMaybeCancel("Menu", "OnSave", "OnMaybe", "OnDrop", "Save?", "Keep it?", "Save", "Maybe", "Drop");
		tap(shownDialog("Save?", "Keep it?", "Save", "Maybe", "Drop"), AlertDialog.BUTTON_POSITIVE);
		assertSent("Menu", "OnSave");
	}

	@Test
	public void dialogsIgnoreBackAndOutsideTaps() {
		plugin.showAlertDialogOk("Menu", "OnOk", "Saved", "Game saved.", "Ok");
		plugin.showAlertDialogOkCancel("Menu", "OnYes", "OnNo", "Quit?", "Leave the game?", "Yes", "No");
		plugin.showAlertDialogOkMaybeCancel("Menu", "OnSave", "OnMaybe", "OnDrop", "Save?", "Keep it?", "Save", "Maybe", "Drop");
		plugin.showRateMe("Rate us", "Like it?", "Rate", "Later", "Never");
		shadowOf(Looper.getMainLooper()).idle();
		// All four are open at once; back must leave each showing, and outside taps must not
		// cancel.
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.onBackPressed();
			assertTrue(dialog.isShowing());
			assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		}
	}

	@Test
	public void immersiveModeOnAndOff() {
		View decor = activity.getWindow().getDecorView();
		plugin.turnImmersiveModeOn();
		// Exact equality, so on sets only these three flags and off only the three layout flags.
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
				decor.getSystemUiVisibility());
		plugin.turnImmersiveModeOff();
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
				decor.getSystemUiVisibility());
	}

	@Test
	public void notificationIsPostedWhenItsAlarmFires() {
		// Robolectric's clock does not advance on its own, so now still equals the time the alarm
		// is scheduled from: 60 s gives now + 60,000 ms.
		long now = SystemClock.elapsedRealtime();
		plugin.showNotification("Come back", 60, "Game", "Ticker", 1);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(now + 60_000, alarm.getTriggerAtMs());

		// Firing delivers the alarm's intent; idling lets the notification be posted, looked up
		// under id 2048.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2048);
		assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("Ticker", n.tickerText);
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelNotificationAndReplacement() {
		// Cancelling with nothing scheduled must not throw.
		plugin.cancelNotification();
		long now = SystemClock.elapsedRealtime();
		plugin.showNotification("First", 60, "Game", "Ticker", 1);
		plugin.showNotification("Second", 3_000_000, "Game", "Ticker", 2);
		// The second call replaces the first alarm; 3,000,000 s is 3,000,000,000 ms, beyond int's
		// 2,147,483,647, so the delay must be computed in long.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(now + 3_000_000_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		plugin.cancelNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void uptimeInWholeSeconds() {
		// Moves the clock so elapsedRealtime reads 90,500 ms; uptime 90 shows seconds are
		// truncated, not rounded.
		ShadowSystemClock.advanceBy(Duration.ofMillis(90_500 - SystemClock.elapsedRealtime()));
		assertEquals(90, plugin.getUptime());
	}

	@Test
	public void appVersionAndPackageFromManifest() {
		// Both are static and expected to come from the test manifest.
		assertEquals("1.0", UnityPlugin.getAppVersion());
		assertEquals(PACKAGE, UnityPlugin.getAppPackageName());
	}
}
