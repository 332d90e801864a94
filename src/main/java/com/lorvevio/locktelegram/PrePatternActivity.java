/*
 * Invisible trampoline that launches the LockPatternActivity library screen, either to create a
 * pattern or to compare against the one saved in SecurityPrefs, then handles its result. The
 * pattern action doubles as the request code, so onActivityResult switches on REQ_CREATE_PATTERN
 * or REQ_ENTER_PATTERN. On success it saves the pattern or temporarily unlocks the package in
 * BlockWhatsapp, and the result handler always ends in finish(). The show, navigateAway,
 * homePressed, closing and fromResult flags let onResume and onStop tell a first display, a return
 * from the pattern screen and a Home press apart.
 */
package com.lorvevio.locktelegram;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class PrePatternActivity extends Activity {
	/**
	 * Action codes shared with PinUnlockActivity; here any value other than REQ_CREATE_PATTERN
	 * takes the compare path.
	 */
	public static final int REQ_CREATE_PIN = -1;
	public static final int REQ_CREATE_PATTERN = 1;
	public static final String PARAM_APP_PACKAGE = "app_package";
	public static final String PARAM_SHOW_FORGOT = "show_forgot";
	private boolean show;
	private boolean homePressed;
	private String pkg;
	private boolean closing;

	public static final int REQ_ENTER_PATTERN = 2;

	private int patternAction;
	public final static String PARAM_PATTERN_ACTION = "create_pattern";
	private boolean navigateAway;
	private boolean fromResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		SystemConfiguration sysConf = SystemConfiguration.getInstance(getApplicationContext());
		sysConf.changeApplicationLanguage();
		closing = false;
		fromResult = false;
		homePressed = false;
		show = true;
		LinearLayout layout = new LinearLayout(this);
		// A transparent empty layout, so only the launched pattern screen is visible.
		layout.setBackgroundColor(getResources().getColor(R.color.al_transparent));
		setContentView(layout);
		Bundle extras = getIntent().getExtras();
		this.patternAction = extras != null ? extras.getInt(PrePatternActivity.PARAM_PATTERN_ACTION) :
				PrePatternActivity.REQ_ENTER_PATTERN;
		pkg = extras != null ? extras.getString(PrePatternActivity.PARAM_APP_PACKAGE) : "";
		Intent intentPattern = null;
		if (patternAction == REQ_CREATE_PATTERN) {
			intentPattern = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this,
					LockPatternActivity.class);

		} else {
			char[] savedPattern = SecurityPrefs.getPattern(this);
			intentPattern = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this,
					LockPatternActivity.class);
			intentPattern.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentPattern.putExtra(LockPatternActivity.EXTRA_PATTERN, savedPattern);
			boolean showForgot = extras != null ? extras.getBoolean( PARAM_SHOW_FORGOT) : false;
			// The forgot-pattern link is added only when recovery is configured and the caller
			// asked for it.
			if (sysConf.isSecurityRecoverySet() && showForgot) {
				intentPattern.putExtra(LockPatternActivity.EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN,
						new Intent(this, RecoveryActivity.class));
			}

		}

		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		bw.setHomeOnLockPressed(false);
		// When the main-screen back flag is set for this app's own package, the screen closes
		// without showing the pattern.
		if (bw.isMainBackPressed() && pkg.equals(getPackageName())) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			intentPattern.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intentPattern.putExtra("title", getString(R.string.app_name));
			startActivityForResult(intentPattern, patternAction);
			// Set right after launch so the onStop caused by the pattern screen covering this one
			// is not treated as Home.
			navigateAway = true;
			bw.setMainBackPressed(false);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		BlockWhatsapp.getInstance(this).setNavigateAwayfromMain(true);
		navigateAway = false;
		// The first resume follows onCreate; any later resume sends the user home via
		// onBackPressed and finishes.
		if (show) {
			show = false;
		} else {
			onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			closing = true;
		} else {
			homePressed = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		if (closing) {
			bw.setHomeOnLockPressed(false);
			homePressed = false;
		} else {
			if (homePressed) {
				// Only a Home press that neither the pattern launch nor a delivered result
				// explains marks the app auto-locked and closes the screen.
				if (!navigateAway && !fromResult) {
					homePressed = false;
					bw.setAutoLocked(true);
					bw.setLockWindowShown(false);
					bw.setNavigateAwayfromMain(false);
					bw.setShowMainActivity(true);
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		switch (requestCode) {
		case REQ_CREATE_PATTERN: {
			if (resultCode == RESULT_OK) {
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				SecurityPrefs.setPattern(this, pattern);
				Toast.makeText(this, getString(R.string.txt_pattern_saved), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case REQ_ENTER_PATTERN: {
			switch (resultCode) {
			case RESULT_OK:
				// A correct pattern unlocks the package temporarily; auto-lock is cleared only
				// when that package is this app.
				bw.unlockAppTemp(pkg);
				bw.setHomeOnLockPressed(false);
				if (pkg.equals(getPackageName())) {
					bw.setAutoLocked(false);
				}
				fromResult = true;
				break;
			case RESULT_CANCELED:
				// onBackPressed already goes home and finishes before the main-screen flag is
				// cleared.
				onBackPressed();
				bw.setShowMainActivity(false);

				break;

			// forgot pattern
			case LockPatternActivity.RESULT_FORGOT_PATTERN:
				fromResult = true;
				Intent intentActivity = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
						null, this, LockPatternActivity.class);
				intentActivity.putExtra(LockPatternActivity.EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN,
						new Intent(this, RecoveryActivity.class));

				break;

			default:
				break;
			}
			// The retry count is read for every compare result; reaching exactly MAX_ATTEMPTS
			// flags the limit and goes home.
			int retries = data == null ? 0 : data.getIntExtra(
					LockPatternActivity.EXTRA_RETRY_COUNT, 0);
			if (retries == SystemConfiguration.MAX_ATTEMPTS) {
				Toast.makeText(this, getString(R.string.error_retry_count), Toast.LENGTH_SHORT).show();
				bw.setRetryCountExceeded(true);
				bw.goHome();
			}
			break;
		}

		}
		// Runs for every request code, so each result closes this trampoline without animation.
		finish();
		overridePendingTransition(0, 0);
		bw.setLockWindowShown(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		bw.goHome();
		finish();
		overridePendingTransition(0, 0);
	}

}
