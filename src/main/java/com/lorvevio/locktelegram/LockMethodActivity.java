/*
 * Lets the user choose PIN or pattern on first run, with one button for each creation screen. The
 * pattern screen reports back through onActivityResult. On success that records pattern use,
 * clears the auto-lock flag, and opens the main screen with a send_email extra so it offers to
 * mail the new password. The PIN screen starts the main screen itself. onResume closes this screen
 * once a lock method is set, so coming back from either path drops it.
 */
package com.lorvevio.locktelegram;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.SecurityPreference;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

/**
 * First run: the user chooses to lock with a PIN or with a pattern and creates it.
 */
public class LockMethodActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language is changed before setContentView, so the views inflated next use strings in
		// the configured language.
		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();
		setContentView(R.layout.activity_lock_method);
		findViewById(R.id.btn_lock_method_pin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SecurityPreference.showPinScreen(LockMethodActivity.this);
			}
		});
		findViewById(R.id.btn_lock_method_pattern).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SecurityPreference.showPatternScreen(LockMethodActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a PIN or pattern is set this screen does not stay behind the main screen
		if (BlockWhatsapp.getInstance(this).isLockMethodSet()) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pattern creation counts; a cancelled pattern screen leaves the user on
		// this choice.
		if (requestCode == PrePatternActivity.REQ_CREATE_PATTERN && resultCode == RESULT_OK) {
			Toast.makeText(this, getString(R.string.txt_pattern_saved), Toast.LENGTH_SHORT).show();
			SystemConfiguration.getInstance(this).setUsePattern(true);
			// Without this, MainActivity.onResume would at once ask for the pattern just created.
			BlockWhatsapp.getInstance(this).setAutoLocked(false);
			Intent i = new Intent(this, MainActivity.class);
			// MainActivity.onCreate reads this flag to offer the new password by e-mail.
			i.putExtra("send_email", true);
			startActivity(i);
		}
	}
}
