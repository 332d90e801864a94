package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.TableApkLocked;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * Common ground of the tests: the app's singletons start afresh, as in a new process, and a few
 * ways to set up the phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String NOTES = "com.example.notes";

	protected Application app;

	@Before
	public void freshProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] { BlockWhatsapp.class, SystemConfiguration.class,
				TableApkLocked.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Locale.setDefault(Locale.ENGLISH);
		app = RuntimeEnvironment.getApplication();
	}

	/** A PIN as PinUnlockActivity stores it, with PIN as the lock system. */
	protected void storePin(String pin) {
		app.getSharedPreferences(LockPatternActivity.class.getName(), 0).edit()
				.putString(PinUnlockActivity.UNLOCK_PIN, pin).commit();
	}

	/** A pattern as the lock-pattern screen stores it, with pattern as the lock system. */
	protected void storePattern(String pattern) {
		app.getSharedPreferences(LockPatternActivity.class.getName(), 0).edit()
				.putString("raw_pattern", pattern).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lock_system", "pattern").commit();
	}

	/** A security question and answer, which offer the "forgot" buttons. */
	protected void storeSecurityAnswer() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("security_question", "Pet?")
				.putString("security_answer", "Rex").commit();
	}

	protected PackageInfo install(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(info);
		return info;
	}

	/** Notes installed and locked, as its toggle in the lists locks it. */
	protected BlockWhatsapp lockNotes() throws Exception {
		install(NOTES, "Notes", false);
		BlockWhatsapp bw = BlockWhatsapp.getInstance(app);
		bw.loadApps();
		bw.lockApp(NOTES, true);
		return bw;
	}

	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected String str(int id, Object... args) {
		return app.getString(id, args);
	}

	/**
	 * Takes the pattern screen that the caller started for a result, draws each pattern on it
	 * (cells as row and column digits) and confirms it, then hands its result back to the caller.
	 */
	protected LockPatternActivity drawPatterns(Activity caller, String... patterns) {
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, started).setup().get();
		for (String pattern : patterns) {
			draw(screen, pattern);
		}
		if (screen.isFinishing()) {
			returnResult(caller, screen);
		}
		return screen;
	}

	/** Taps the cells of a pattern (row and column digits) and confirms it. */
	protected static void draw(LockPatternActivity screen, String pattern) {
		ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < pattern.length(); i += 2) {
			((ViewGroup) grid.getChildAt(1 + pattern.charAt(i) - '0')).getChildAt(pattern.charAt(i + 1) - '0')
					.performClick();
		}
		clickPatternButton(screen, 0, 1);
	}

	/** Clicks a button below the grid: row 0 holds cancel and OK, row 1 "forgot". */
	protected static void clickPatternButton(LockPatternActivity screen, int row, int index) {
		ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) grid.getChildAt(4 + row)).getChildAt(index).performClick();
	}

	protected static void returnResult(Activity caller, LockPatternActivity screen) {
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** The text of the e-mail that the activity offered to send. */
	protected static String mailedText(Activity activity) {
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}
}
