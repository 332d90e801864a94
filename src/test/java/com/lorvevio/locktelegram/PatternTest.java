/*
 * Exercises the pattern unlock flow. showUnlockWindow for NOTES starts PrePatternActivity, which
 * hands off to LockPatternActivity, and returnResult carries the result back. Before each test
 * PATTERN is stored and NOTES is locked. Patterns are strings of row and column digit pairs on a
 * 3x3 grid.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;

import com.lorvevio.locktelegram.model.BlockWhatsapp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

/**
 * The pattern screen (PrePatternActivity with the lock-pattern screen).
 */
public class PatternTest extends AppTestCase {

	/**
	 * Four cells as row-column pairs: 00, 01, 11 and 22.
	 */
	private static final String PATTERN = "00011122";

	private BlockWhatsapp bw;

	@Before
	public void notesLockedWithPattern() throws Exception {
		storePattern(PATTERN);
		bw = lockNotes();
	}

	/**
	 * showForgot decides whether the unlock screen offers the forgotten-pattern button; the
	 * activity is built from the intent the request queued on the app.
	 */
	private PrePatternActivity unlockScreen(boolean showForgot) {
		BlockWhatsapp.showUnlockWindow(app, NOTES, showForgot);
		return Robolectric.buildActivity(PrePatternActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
	}

	@Test
	public void createdPatternIsSavedWithoutShowingIt() {
		// Creation mode comes from PARAM_PATTERN_ACTION set to REQ_CREATE_PATTERN, with no package
		// to unlock.
		PrePatternActivity screen = Robolectric.buildActivity(PrePatternActivity.class,
				new Intent(app, PrePatternActivity.class).putExtra(PrePatternActivity.PARAM_PATTERN_ACTION,
						PrePatternActivity.REQ_CREATE_PATTERN)).setup().get();
		// Two matching drawings of at least four cells store the pattern and show the saved toast.
		drawPatterns(screen, "00102021", "00102021");
		assertEquals("00102021", new String(SecurityPrefs.getPattern(app)));
		assertEquals(str(R.string.txt_pattern_saved), lastToast());
	}

	@Test
	public void matchingPatternUnlocksTheApp() {
		PrePatternActivity screen = unlockScreen(false);
		// A correct drawing finishes the screen and opens NOTES.
		drawPatterns(screen, PATTERN);
		assertTrue(screen.isFinishing());
		assertFalse(bw.isAppLocked(NOTES));
	}

	@Test
	public void cancelGoesHome() {
		PrePatternActivity screen = unlockScreen(false);
		LockPatternActivity patternScreen = drawPatterns(screen);
		// The first action button is cancel: its result sends the user home, and NOTES stays
		// locked.
		clickPatternButton(patternScreen, 0, 0);
		returnResult(screen, patternScreen);
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(bw.isAppLocked(NOTES));
	}

	@Test
	public void fiveMissesEndTheTries() {
		PrePatternActivity screen = unlockScreen(false);
		// Four misses keep the pattern screen open. The fifth ends it with RESULT_CANCELED and the
		// retry count, which leads to the retry toast and the exceeded flag, while NOTES stays
		// locked.
		LockPatternActivity patternScreen = drawPatterns(screen, "0010", "0010", "0010", "0010");
		assertFalse(patternScreen.isFinishing());
		draw(patternScreen, "0010");
		returnResult(screen, patternScreen);
		assertEquals(str(R.string.error_retry_count), lastToast());
		assertTrue(bw.isRetryCountExceeded());
		assertTrue(bw.isAppLocked(NOTES));
	}

	@Test
	public void forgotOpensRecovery() {
		storeSecurityAnswer();
		PrePatternActivity screen = unlockScreen(true);
		LockPatternActivity patternScreen = drawPatterns(screen);
		// Row 1 holds the forgot button, present only because showForgot is true. It starts
		// RecoveryActivity, and its result finishes the pre-screen.
		clickPatternButton(patternScreen, 1, 0);
		assertEquals(RecoveryActivity.class.getName(),
				shadowOf(patternScreen).getNextStartedActivity().getComponent().getClassName());
		returnResult(screen, patternScreen);
		assertTrue(screen.isFinishing());
	}
}
