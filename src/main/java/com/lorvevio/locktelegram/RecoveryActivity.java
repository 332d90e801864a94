/*
 * Asks the stored security question and, on a matching answer, sends the user to set a new PIN or
 * pattern, whichever method is in use. onCreate sets the shared BlockWhatsapp showRecovery flag
 * and the first resume clears it. A later resume with the flag still false backs out, so the
 * screen stays only when something set the flag again, as PinUnlockActivity's cancel does. A
 * Home-style departure without navigateAway finishes the screen, and onActivityResult turns a
 * newly created pattern into the active method.
 */
package com.lorvevio.locktelegram;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.SecurityPreference;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;
import com.lorvevio.locktelegram.utilities.HapticTouchListener;

public class RecoveryActivity extends SherlockActivity {

	private boolean closing;
	private boolean homeKeyPressed;
	private boolean show;
	private boolean navigateAway;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_recovery);
		homeKeyPressed = false;
		closing = false;
		show = true;
		final BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		bw.setShowRecovery(true);
		final SystemConfiguration conf = SystemConfiguration.getInstance(this);
		String title = String.format(getString(R.string.title_activity_recovery),
				conf.isUsePin() ? getString(R.string.pref_title_pin) : getString(R.string.pref_title_pattern));
		getSupportActionBar().setTitle(title);
		final EditText txtAnswer = (EditText) findViewById(R.id.txt_recovery_security_answer);
		final TextView txtInfo = (TextView) findViewById(R.id.txt_recovery_security_question);
		txtInfo.setText(conf.getSecurityQuestion());
		Button btnEntrar = (Button) findViewById(R.id.btn_recovery_ok);
		btnEntrar.setHapticFeedbackEnabled(true);
		btnEntrar.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnEntrar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String currentAnswer = txtAnswer.getText().toString().trim();
				// The answer is trimmed and compared case-insensitively using default-locale
				// lowercasing on both sides.
				if (currentAnswer.toLowerCase().equals(conf.getSecurityAnswer().toLowerCase())) {
					if (conf.isUsePin()) {
						bw.setSendMail(true);
						navigateAway = true;
						SecurityPreference.showPinScreen(RecoveryActivity.this);
					} else {
						navigateAway = true;
						SecurityPreference.showPatternScreen(RecoveryActivity.this);
					}
				} else {
					Toast.makeText(RecoveryActivity.this,
							currentAnswer.length() > 0 ? R.string.error_security_answer : R.string.error_security_answer_blank
									, Toast.LENGTH_SHORT).show();
					txtAnswer.setText(null);
				}
			}
		});

	}
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			closing = true;
		} else {
			homeKeyPressed = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (closing) {
			homeKeyPressed = false;
		} else {
			if (homeKeyPressed && !navigateAway) {
				// Backgrounded without heading to the PIN or pattern screen: clears
				// showMainActivity and closes recovery.
				navigateAway = false;
				BlockWhatsapp.getInstance(RecoveryActivity.this).setShowMainActivity(false);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		navigateAway = false;
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		// Only a resume after the first, with showRecovery still false, backs out.
		if (!show && !bw.isShowRecovery()) {
			onBackPressed();
		} else {
			show = false;
			bw.setShowRecovery(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		switch (requestCode) {
		case PrePatternActivity.REQ_CREATE_PATTERN: {

			// Only a successful pattern creation acts: pattern use is enabled, auto-lock cleared
			// and MainActivity opened with send_email.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.txt_pattern_saved), Toast.LENGTH_SHORT).show();
				conf.setUsePattern(true);
				BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
				bw.setAutoLocked(false);
				Intent i = new Intent(this, MainActivity.class);
				i.putExtra("send_email", true);
				startActivity(i);
			}
			break;
		}
		}
	}

}
