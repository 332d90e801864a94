/*
 * Checks RecoveryActivity, with a security answer stored before each test. answer fills the answer
 * field and presses OK. A right answer leads to creating a new secret of the kind in use: a PIN
 * screen or a pattern screen. Wrong and blank answers only show a toast.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * The security answer lets the user set a new PIN or pattern.
 */
public class RecoveryTest extends AppTestCase {

	@Before
	public void securityQuestionSet() {
		storeSecurityAnswer();
	}

	/**
	 * Builds a new RecoveryActivity on each call, so two answers in one test do not share screen
	 * state.
	 */
	private static RecoveryActivity answer(String text) {
		RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
		((EditText) recovery.findViewById(R.id.txt_recovery_security_answer)).setText(text);
		recovery.findViewById(R.id.btn_recovery_ok).performClick();
		return recovery;
	}

	@Test
	public void rightAnswerOpensPinCreation() {
		storePin("1234");
		// Case and surrounding spaces do not matter: "  rEX " is accepted, just as "rex" is below.
		Intent create = nextStarted(answer("  rEX "));
		assertEquals(PinUnlockActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(PrePatternActivity.REQ_CREATE_PIN, create.getIntExtra(PrePatternActivity.PARAM_PATTERN_ACTION, 0));
	}

	@Test
	public void rightAnswerOpensPatternCreationAndThenTheMainScreen() {
		storePattern("00011122");
		RecoveryActivity recovery = answer("rex");
		// With a pattern in use, recovery asks the pattern screen for a result in create mode.
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN,
				shadowOf(recovery).peekNextStartedActivityForResult().intent.getAction());
		// Once the new pattern is saved, the next screen started carries send_email set to true.
		drawPatterns(recovery, "10111221", "10111221");
		assertEquals(str(R.string.txt_pattern_saved), lastToast());
		assertTrue(nextStarted(recovery).getBooleanExtra("send_email", false));
	}

	@Test
	public void wrongAndBlankAnswersGetTheirMessages() {
		// A wrong answer and an all-space answer get different toasts, so spaces alone count as
		// blank.
		answer("Max");
		assertEquals(str(R.string.error_security_answer), lastToast());
		answer("   ");
		assertEquals(str(R.string.error_security_answer_blank), lastToast());
	}
}
