/*
 * Drives PinUnlockActivity in both of its modes. In unlock mode, PIN 1234 is stored and NOTES is
 * locked before each test. In create mode the screen is started with REQ_CREATE_PIN. enter fills
 * the PIN and confirmation fields and presses OK; unlock calls leave the confirmation empty. The
 * last test follows a PIN change from SecurityPreference through to the mailed text and to
 * unlocking the app's own package.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.SecurityPreference;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The PIN screen, and changing the PIN from the settings.
 */
public class PinUnlockTest extends AppTestCase {


	private BlockWhatsapp bw;

	@Before
	public void notesLockedWithPin() throws Exception {
		storePin("1234");
		bw = lockNotes();
	}

	/**
	 * Requests the unlock screen for pkg through BlockWhatsapp and builds the activity from the
	 * intent that request queued.
	 */
	private PinUnlockActivity unlockScreen(String pkg, boolean showForgot) {
		BlockWhatsapp.showUnlockWindow(app, pkg, showForgot);
		return Robolectric.buildActivity(PinUnlockActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Both fields are always set, so one helper serves unlocking and creation alike.
	 */
	private static void enter(PinUnlockActivity screen, String pin, String confirmation) {
		((EditText) screen.findViewById(R.id.txt_pin)).setText(pin);
		((EditText) screen.findViewById(R.id.txt_pin_confirm)).setText(confirmation);
		screen.findViewById(R.id.btn_pin_ok).performClick();
	}

	@Test
	public void rightPinUnlocksTheAppForTheUnlockTime() {
		PinUnlockActivity screen = unlockScreen(NOTES, false);
		enter(screen, "1234", "");
		assertTrue(screen.isFinishing());
		assertFalse(bw.isAppLocked(NOTES));
		// A right PIN also records NOTES as the package last unlocked for the unlock time.
		assertEquals(NOTES, bw.getLastTempUnlockedPkg());
	}

	@Test
	public void wrongPinsCountDownFiveTries() {
		PinUnlockActivity screen = unlockScreen(NOTES, false);
		// Tries 1 to 4 each show the wrong-PIN toast and keep the screen open. The fifth shows the
		// retry toast, sets the exceeded flag, closes the screen and leaves NOTES locked.
		for (int i = 1; i <= 4; i++) {
			enter(screen, "9999", "");
			assertEquals(str(R.string.error_pin), lastToast());
		}
		assertFalse(screen.isFinishing());
		enter(screen, "9999", "");
		assertEquals(str(R.string.error_retry_count), lastToast());
		assertTrue(bw.isRetryCountExceeded());
		assertTrue(screen.isFinishing());
		assertTrue(bw.isAppLocked(NOTES));
	}

	@Test
	public void createRejectsShortAndUnconfirmedPins() {
		Intent create = new Intent(app, PinUnlockActivity.class)
				.putExtra(PrePatternActivity.PARAM_PATTERN_ACTION, PrePatternActivity.REQ_CREATE_PIN);
		PinUnlockActivity screen = Robolectric.buildActivity(PinUnlockActivity.class, create).setup().get();
		// Three digits is too short and gets the invalid toast. Fields that differ get the confirm
		// toast. Neither attempt replaces 1234.
		enter(screen, "123", "123");
		assertEquals(str(R.string.error_pin_invalid), lastToast());
		enter(screen, "5678", "5679");
		assertEquals(str(R.string.error_pin_confirm), lastToast());
		assertEquals("1234", SystemConfiguration.getInstance(app).getPIN());
	}

	@Test
	public void cancelForAnotherAppGoesHome() {
		PinUnlockActivity screen = unlockScreen(NOTES, false);
		// Cancelling an unlock for another package starts the home screen and keeps that package
		// locked.
		screen.findViewById(R.id.btn_pin_cancel).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(bw.isAppLocked(NOTES));
	}

	@Test
	public void forgotOpensRecovery() {
		storeSecurityAnswer();
		BlockWhatsapp.showUnlockWindow(app, NOTES, true);
		ActivityController<PinUnlockActivity> screen = Robolectric.buildActivity(PinUnlockActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		// The forgot button is there because showUnlockWindow was called with true.
		screen.get().findViewById(R.id.btn_pin_forgot).performClick();
		assertEquals(RecoveryActivity.class.getName(), nextStarted(screen.get()).getComponent().getClassName());
		// the PIN screen waits under the recovery instead of taking its stop for the home key
		screen.pause().stop();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(screen.get().isFinishing());
	}

	@Test
	public void changedPinIsMailedAndUnlocks() {
		// Before the change, the mail text carries the current PIN, 1234.
		assertEquals(str(R.string.txt_pin_mail, "1234"), bw.getPassForEmailBody());
		ActivityController<SecurityPreference> settings = Robolectric.buildActivity(SecurityPreference.class).setup();
		// change_pass starts PIN creation, and that intent is built into a second
		// PinUnlockActivity.
		settings.get().findPreference("change_pass").performClick(settings.get().getPreferenceScreen());
		PinUnlockActivity create = Robolectric.buildActivity(PinUnlockActivity.class, nextStarted(settings.get()))
				.setup().get();
		enter(create, "5678", "5678");
		assertEquals(str(R.string.txt_pin_saved), lastToast());
		// The pause and resume come before the check, so the mail text is read once the settings
		// screen is back in front; it must now carry 5678.
		settings.pause().resume();
		assertEquals(str(R.string.txt_pin_mail, "5678"), mailedText(settings.get()));

		// The app's own package also unlocks with the new PIN, and doing so clears the auto-lock
		// flag.
		PinUnlockActivity own = unlockScreen(app.getPackageName(), false);
		enter(own, "5678", "");
		assertTrue(own.isFinishing());
		assertFalse(bw.isAutoLocked());
	}
}
