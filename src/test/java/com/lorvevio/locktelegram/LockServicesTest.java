/*
 * Robolectric tests of the services that watch the app in front, InactivityService, and the
 * receivers that start them. Before each test a home launcher is resolved, a PIN is stored and
 * Notes is locked. inFront fakes the front app through a usage event. checkOnce creates a service,
 * waits in real time for its timer to post work to the main looper, runs that work for each front
 * app in turn, and returns the first activity started. The tests cover the unlock screen for a
 * locked app, a temporary unlock kept open by a touch, and the end of that unlock when the
 * launcher comes to the front.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.services.AppLaunchCheckService;
import com.lorvevio.locktelegram.services.AppLaunchCheckServiceBAK;
import com.lorvevio.locktelegram.services.InactivityService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * Watching the app in front, the user's last touch, and the receivers that
 * start both services.
 */
public class LockServicesTest extends AppTestCase {

	/**
	 * Package that resolves the home intent in every test.
	 */
	private static final String LAUNCHER = "com.example.launcher";

	private BlockWhatsapp bw;

	@Before
	public void notesLockedWithPin() throws Exception {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = LAUNCHER;
		launcher.activityInfo.name = LAUNCHER + ".Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		storePin("1234");
		bw = lockNotes();
	}

	/**
	 * The app in front as the usage events show it; as since Android 5.0, the task list shows only
	 * this app's own task.
	 */
	private void inFront(String pkg) throws InterruptedException {
		// The task list holds only this app's MainActivity, so the front app can come only from
		// the usage event.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		Thread.sleep(2); // after the last check's end
		// The event is stamped 1 ms in the past, after the 2 ms sleep has moved it past the
		// previous check.
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(pkg,
				System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	/**
	 * Runs one check of the service a tick, which its timer thread hands to the main thread, with
	 * each app in front in turn; returns the first screen that the checks started.
	 */
	private Intent checkOnce(Class<? extends Service> service, String... fronts) throws InterruptedException {
		// Runs leftover work and drops leftover started activities, so the intent returned belongs
		// to this call.
		idle(0);
		while (shadowOf(app).getNextStartedActivity() != null) {
			// an earlier check's timer may have run more than once
		}
		// The service is created only; no start command is sent.
		ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
		for (String front : fronts) {
			inFront(front);
			// Waits up to 500 x 10 ms = 5 s of real time for the timer thread to post to the main
			// looper; idle then runs that post.
			for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
				Thread.sleep(10);
			}
			idle(0);
		}
		// Destroyed after the last front app, and the looper is drained once more before reading
		// the started activity.
		controller.destroy();
		idle(0);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void lockedAppInFrontGetsTheUnlockScreenUntilUnlockedAndTouched() throws Exception {
		Intent unlock = checkOnce(AppLaunchCheckService.class, NOTES);
		// A PIN is the stored lock method, so the PIN screen is started.
		assertEquals(PinUnlockActivity.class.getName(), unlock.getComponent().getClassName());
		// The unlock screen is told which package it guards.
		assertEquals(NOTES, unlock.getStringExtra(PrePatternActivity.PARAM_APP_PACKAGE));

		bw.unlockAppTemp(NOTES);
		touchWithInactivityServiceRunning();
		// A temporary unlock plus a recent touch lets Notes stay in front with no screen started.
		assertNull(checkOnce(AppLaunchCheckService.class, NOTES));

		// Bringing the launcher to the front ends the temporary unlock, and the remembered package
		// becomes "none".
		checkOnce(AppLaunchCheckService.class, LAUNCHER);
		assertEquals("none", bw.getLastTempUnlockedPkg());
	}

	@Test
	public void patternInUseGetsThePatternScreen() throws Exception {
		// With pattern as the lock system, the pattern screen is started instead of the PIN
		// screen.
		storePattern("00011122");
		assertEquals(PrePatternActivity.class.getName(),
				checkOnce(AppLaunchCheckService.class, NOTES).getComponent().getClassName());
	}

	@Test
	public void olderServiceChecksTheForegroundProcess() throws Exception {
		// as since Android 5.1, only this app's own process is listed
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, new String[] { app.getPackageName() });
		// Only this app's own process is listed as foreground, yet the older service still starts
		// the unlock screen for Notes.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));

		Intent unlock = checkOnce(AppLaunchCheckServiceBAK.class, NOTES);
		assertEquals(NOTES, unlock.getStringExtra(PrePatternActivity.PARAM_APP_PACKAGE));
	}

	@Test
	public void olderServiceAfterTheLauncherLeavesAnUnlockedAppOpen() throws Exception {
		install(LAUNCHER, "Launcher", false);
		install("com.example.maps", "Maps", false);
		// After the launcher, an unlocked Maps in front starts no unlock screen.
		assertNull(checkOnce(AppLaunchCheckServiceBAK.class, LAUNCHER, "com.example.maps"));
	}

	/** A touch reaching InactivityService's overlay keeps a temporary unlock open. */
	private void touchWithInactivityServiceRunning() {
		// Temporarily unlocked but with no touch recorded yet, Notes still counts as one to lock.
		assertTrue(bw.shouldLockPackage(NOTES));
		bw.startService();
		// startService starts AppLaunchCheckService first and InactivityService second; the second
		// intent builds the service under test.
		assertEquals(AppLaunchCheckService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent started = shadowOf(app).getNextStartedService();
		InactivityService service = Robolectric.buildService(InactivityService.class, started).create()
				.startCommand(0, 1).get();
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		View overlay = windows.getViews().get(0);
		long now = SystemClock.uptimeMillis();
		// ACTION_OUTSIDE is what the overlay receives for a touch elsewhere on screen; its
		// listener records the time.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		// The recorded touch counts as recent, so the temporary unlock holds.
		assertFalse(bw.shouldLockPackage(NOTES));
	}

	@Test
	public void inactivityServiceRemovesItsOverlay() {
		ServiceController<InactivityService> controller = Robolectric.buildService(InactivityService.class).create();
		ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
		// onCreate adds exactly one window view.
		assertEquals(1, windows.getViews().size());
		controller.destroy();
		assertTrue(windows.getViews().isEmpty());
	}

	/** The receivers start both services once a lock method is set. */
	@Test
	public void receiversStartTheServicesOnlyOnceALockMethodIsSet() throws Exception {
		// Running the splash screen schedules the alarm that sendAll later fires.
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Clears the stored PIN and pattern, so no lock method is set.
		app.getSharedPreferences(LockPatternActivity.class.getName(), 0).edit().clear().commit();
		// Drops the singletons so they reread the cleared preferences.
		freshProcess();
		sendAll(alarms);
		// While no lock method is set, the alarm, boot and user-present broadcasts start no
		// service.
		assertNull(shadowOf(app).getNextStartedService());
		// Robolectric matches manifest receivers on their actions alone, so no "package:" data here
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		idle(0);
		// A package-replaced broadcast starts both services even with no lock method set.
		assertStartedBoth();

		storePin("1234");
		freshProcess();
		sendAll(alarms);
		// Three pairs, one for each of the alarm, boot and user-present broadcasts.
		for (int i = 0; i < 3; i++) {
			assertStartedBoth();
		}
	}

	private void sendAll(AlarmManager alarms) throws Exception {
		// Fires the scheduled alarm's PendingIntent directly instead of waiting for its time.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(0);
	}

	private void assertStartedBoth() {
		// Each receiver starts the check service before InactivityService, and the assertions rely
		// on that order.
		assertEquals(AppLaunchCheckService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(InactivityService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
