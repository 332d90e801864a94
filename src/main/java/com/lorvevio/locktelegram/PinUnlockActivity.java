/*
 * Shows a PIN screen that either creates a PIN, with a confirmation field, or checks an entered
 * PIN against the one stored in shared preferences under UNLOCK_PIN, depending on the
 * pattern-action extra. Intent extras set the mode, the target package and whether the recovery
 * button appears. The OK handler then updates the shared BlockWhatsapp state and finishes or opens
 * MainActivity. onPause marks the screen as either finishing or backgrounded, and onStop calls
 * cancel() when it was backgrounded without opening recovery. onResume restores the retry budget
 * each time the screen returns.
 */
package com.lorvevio.locktelegram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;
import com.lorvevio.locktelegram.utilities.HapticTouchListener;

public class PinUnlockActivity extends Activity {
	private EditText txtPin;
	private EditText txtPinConfirm;
	private TextView txtPinConfirmLabel;
	public static final String UNLOCK_PIN = "unlock_pin";
	private boolean closing;
	private String pkg;
	/**
	 * Remaining wrong-PIN tries; refilled to MAX_ATTEMPTS in onResume and decremented per
	 * mismatch, so leaving and returning restores the full count.
	 */
	private int attempts;
	private boolean homeKeyPressed;
	/**
	 * Set when the forgot button opens RecoveryActivity so the following onStop does not treat the
	 * departure as a Home press and call cancel(); cleared on every resume.
	 */
	private boolean navigateAway;
	public static final String PARAM_FORGOT_PIN = "change_pin";
	private int patternAction;
	private boolean showRecoveryOptions;
	private Handler handler;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeKeyPressed = false;
		closing = false;
		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();
		setContentView(R.layout.activity_pin_unlock);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		bw.setShowMainActivity(true);
		txtPinConfirm = (EditText) findViewById(R.id.txt_pin_confirm);
		txtPinConfirmLabel = (TextView) findViewById(R.id.txt_pin_confirm_label);
		Bundle extras = getIntent().getExtras();
		// Without extras the screen defaults to checking a PIN and pkg becomes "" rather than
		// null; with extras but no package key, getString yields null, which onKeyDown and
		// cancel() test for.
		this.patternAction = extras != null ? extras.getInt(PrePatternActivity.PARAM_PATTERN_ACTION) :
				PrePatternActivity.REQ_ENTER_PATTERN;
		pkg = extras != null ? extras.getString(PrePatternActivity.PARAM_APP_PACKAGE) : "";
		this.showRecoveryOptions = extras != null ? extras.getBoolean(PARAM_FORGOT_PIN) : false;
		// Recovery is never offered while creating a PIN, even if the caller asked for it.
		if (showRecoveryOptions && patternAction == PrePatternActivity.REQ_CREATE_PIN) {
			showRecoveryOptions = false;
		}

		View layoutRecovery = findViewById(R.id.layout_forgot_pass);
		layoutRecovery.setVisibility(showRecoveryOptions ? View.VISIBLE : View.GONE);
		Button btnForgot = (Button) findViewById(R.id.btn_pin_forgot);
		btnForgot.setHapticFeedbackEnabled(true);
		btnForgot.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		if (showRecoveryOptions) {
			btnForgot.setText(R.string.btn_forgot_pin);
		}
		Button btnCancel = (Button) findViewById(R.id.btn_pin_cancel);
		btnCancel.setHapticFeedbackEnabled(true);
		btnCancel.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		Button btnOk = (Button) findViewById(R.id.btn_pin_ok);
		btnOk.setHapticFeedbackEnabled(true);
		btnOk.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		txtPin = (EditText) findViewById(R.id.txt_pin);
		btnForgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateAway = true;
				Intent i = new Intent(PinUnlockActivity.this, RecoveryActivity.class); 
				startActivity(i);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();

			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pin = txtPin.getText().toString();
				SystemConfiguration conf = SystemConfiguration.getInstance(PinUnlockActivity.this);
				SharedPreferences prefs = conf.getSharedPreferences();
				BlockWhatsapp bw = BlockWhatsapp.getInstance(PinUnlockActivity.this);
				// The length check guards both modes; a too-short entry only shows an error and
				// does not consume an attempt.
				if (pin.length() >= SystemConfiguration.PIN_MIN_LENGTH) {
					if (patternAction == PrePatternActivity.REQ_CREATE_PIN) {
						if (confirmPin()) {
							// This check runs before conf.setPIN and setUsePin at the end of the
							// branch, so first-time setup gets the welcome message and goes to
							// MainActivity with send_email, while a PIN change just shows a toast
							// and finishes.
							if (bw.isLockMethodSet()) {
								Toast.makeText(PinUnlockActivity.this,
										getString(R.string.txt_pin_saved), Toast.LENGTH_SHORT)
										.show();
							} else {
								BlockWhatsapp.showWelcomeMessage(PinUnlockActivity.this);
							}
							bw.startService();
							bw.setAutoLocked(false);
							if (!bw.isLockMethodSet()) {
								Intent i = new Intent(PinUnlockActivity.this, MainActivity.class);
								i.putExtra("send_email", true);
								startActivity(i);
							} else {
								bw.setSendMail(true);
								bw.setShowRecovery(false);
								finish();
								overridePendingTransition(0, 0);
							}
							// Navigation above does not stop this handler, so the PIN is still
							// saved after startActivity or finish().
							conf.setPIN(pin);
							conf.setUsePin(true);
						} else {
							Toast.makeText(PinUnlockActivity.this,
									getString(R.string.error_pin_confirm), Toast.LENGTH_SHORT)
									.show();
							txtPin.setText(null);
							txtPinConfirm.setText(null);
						}
					} else {
						String savedPin = prefs.getString(UNLOCK_PIN, "");
						if (savedPin.equals(pin)) {
							bw.unlockAppTemp(pkg);
							bw.setLockWindowShown(false);
							if (pkg.equals(getPackageName())) {
								bw.setAutoLocked(false);
							}
							finish();
							overridePendingTransition(0, 0);
						} else {
							// If MAX_ATTEMPTS were 3, the first two mismatches only show
							// error_pin; the third takes attempts from 1 to 0, flags the retry
							// limit and finishes.
							attempts--;
							if (attempts == 0) {
								Toast.makeText(PinUnlockActivity.this,
										getString(R.string.error_retry_count), Toast.LENGTH_SHORT)
										.show();
								bw.setRetryCountExceeded(true);
								bw.setLockWindowShown(false);
								finish();
							} else {
								Toast.makeText(PinUnlockActivity.this,
										getString(R.string.error_pin), Toast.LENGTH_SHORT)
										.show();
							}
							txtPin.setText(null);
						}
					}
				} else {
					Toast.makeText(PinUnlockActivity.this,
							getString(R.string.error_pin_invalid), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		updateUI();
		handler = new Handler();

	}

	private void updateUI() {
		// The confirmation field and its label are shown only in create mode, which is also the
		// only mode that reads them.
		boolean b = patternAction == PrePatternActivity.REQ_CREATE_PIN;
		txtPinConfirm.setVisibility(b ? View.VISIBLE : View.GONE);
		txtPinConfirmLabel.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private boolean confirmPin() {
		// Exact string equality; two empty fields would match, but the OK handler's length check
		// runs first.
		return txtPin.getText().toString().equals(txtPinConfirm.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		// Back with a known package records whether the main screen should show, true only for
		// this app's own package, and returns true so Back does not close the lock screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && pkg != null) {
			bw.setShowMainActivity(pkg.equals(getPackageName()));
		} else if (pkg == null && showRecoveryOptions) {
			bw.setSendMail(false);
			bw.setShowRecovery(true);
			res = super.onKeyDown(keyCode, event);
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing separates an explicit finish() from the screen being covered or sent to the
		// background.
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
			// Being backgrounded without heading to recovery is handled like pressing Cancel.
			if (homeKeyPressed && !navigateAway) {
				cancel();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		navigateAway = false;
		attempts = SystemConfiguration.MAX_ATTEMPTS;

		// Stretches the window's content view to the full display width on every resume.
		int width = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams params = getWindow().findViewById(android.R.id.content)
				.getLayoutParams();
		params.width = width;

		getWindow().findViewById(android.R.id.content).setLayoutParams(params);
		// load ad
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					AdView ad = (AdView) findViewById(R.id.adView);
					if (ad != null) {
						AdRequest ar = new AdRequest();
						ad.loadAd(ar);
					}
				}
			}
		}, 1500);
	}

	/**
	 * Resets the mail, recovery and lock-window flags, then leaves. With a package, it finishes
	 * when no lock method is set or the package is this app, otherwise it calls goHome. With a
	 * null package in create mode, it falls back to pattern use if no PIN is available.
	 */
	private void cancel() {
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		bw.setSendMail(false);
		bw.setShowRecovery(true);
		bw.setLockWindowShown(false);
		if (pkg != null) {
			if (!bw.isLockMethodSet()) {
				finish();
			} else {
				if (pkg.equals(getPackageName())) {
					bw.setShowMainActivity(false);
					this.finish();
				} else {
					bw.goHome();
				}
			}
		} else {
			SystemConfiguration conf = SystemConfiguration.getInstance(this);
			if (patternAction == PrePatternActivity.REQ_CREATE_PIN && !conf.isPINAvailable()) {
				conf.setUsePattern(true);
			} 
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
