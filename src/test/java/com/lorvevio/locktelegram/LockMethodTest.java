/*
 * Drives both first-run paths from LockMethodActivity through to the main screen. On the PIN path
 * the test types a matching PIN and confirmation, then expects the app's own toast layout, a
 * started MainActivity and the stored PIN. On the pattern path drawPatterns draws the pattern
 * twice and returns the result to the choice screen. Each test ends by building MainActivity from
 * the started intent and reading the text it offered to mail.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * The first choice of a lock method ends on the main screen with the password mailed.
 */
public class LockMethodTest extends AppTestCase {

	@Test
	public void pinPathStoresPinAndMailsIt() {
		LockMethodActivity choice = Robolectric.buildActivity(LockMethodActivity.class).setup().get();
		choice.findViewById(R.id.btn_lock_method_pin).performClick();
		PinUnlockActivity pinScreen = Robolectric.buildActivity(PinUnlockActivity.class, nextStarted(choice))
				.setup().get();
		((EditText) pinScreen.findViewById(R.id.txt_pin)).setText("1234");
		((EditText) pinScreen.findViewById(R.id.txt_pin_confirm)).setText("1234");
		pinScreen.findViewById(R.id.btn_pin_ok).performClick();
		// Runs posted work, so the toast and the started activity can be read.
		idle(0);
		assertEquals(R.id.toast_layout_root, ShadowToast.getLatestToast().getView().getId());

		Intent main = nextStarted(pinScreen);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("1234", SystemConfiguration.getInstance(app).getPIN());
		MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertEquals(str(R.string.txt_pin_mail, "1234"), mailedText(mainScreen));
	}

	@Test
	public void patternPathStoresPatternAndMailsItsGrid() {
		LockMethodActivity choice = Robolectric.buildActivity(LockMethodActivity.class).setup().get();
		choice.findViewById(R.id.btn_lock_method_pattern).performClick();
		// The second drawing confirms the first; both must match for the pattern to be saved.
		drawPatterns(choice, "00011112", "00011112");

		assertEquals("00011112", app.getSharedPreferences(LockPatternActivity.class.getName(), 0)
				.getString("raw_pattern", null));
		Intent main = nextStarted(choice);
		assertTrue(main.getBooleanExtra("send_email", false));
		MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// "00011112" is read as row/column pairs: cells (0,0), (0,1), (1,1) and (1,2). That gives
		// row 0 "*  *  -", row 1 "-  *  *" and an empty row 2 in the mailed grid.
		assertEquals(str(R.string.txt_pattern_mail, "*  *  -  \n-  *  *  \n-  -  -  \n"), mailedText(mainScreen));
		// Set by LockMethodActivity.onActivityResult once the pattern result arrives.
		assertTrue(SystemConfiguration.getInstance(app).isUsePattern());
	}
}
