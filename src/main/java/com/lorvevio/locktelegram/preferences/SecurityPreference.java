/*
 * Security settings screen that copies its preference values into SystemConfiguration and sends
 * the user to PIN or pattern creation when needed. Static getters read the same keys from the
 * default shared preferences for code outside the activity. onResume reloads the lock type from
 * SystemConfiguration and may send the pending password mail. onSharedPreferenceChanged, active
 * only between onResume and onPause, pushes each change into SystemConfiguration and opens the
 * creation screen when the chosen lock type has no data yet. onPause and onStop use the same
 * closing, homeKeyPressed and navigateAway flags as the main settings screen.
 */
package com.lorvevio.locktelegram.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorvevio.locktelegram.PinUnlockActivity;
import com.lorvevio.locktelegram.PrePatternActivity;
import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.model.BlockWhatsapp;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;

@SuppressWarnings("deprecation")
public class SecurityPreference extends SherlockPreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * The value is stored as the string pin or pattern; the two constants below are the only
	 * values setUsePIN writes.
	 */
	private static final String KEY_LOCK_SYSTEM = "lock_system";
	private static final String DEF_LOCK_SYSTEM_PIN = "pin";
	private static final String DEF_LOCK_SYSTEM_PATTERN = "pattern";

	private static final String KEY_SHOW_PATTERN = "show_pattern";
	private static final boolean DEF_SHOW_PATTERN = true;

	private static final String KEY_SECURITY_QUESTION = "security_question";
	/**
	 * Compared with the stored question to decide whether the answer can be edited.
	 */
	private static String DEF_SECURITY_QUESTION = "";

	private static final String KEY_SECURITY_ANSWER = "security_answer";
	private static final String DEF_SECURITY_ANSWER = "";

	private static final String KEY_UNLOCK_TIME = "unlock_time";
	/**
	 * Kept as a string because the list preference stores strings; every read parses it with
	 * Long.parseLong.
	 */
	private static final String DEF_UNLOCK_TIME = "60000";

	private static final String KEY_CHANGE_PASS = "change_pass";
	
	private static final String KEY_FORWARD_MAIL = "mail_forward";

	/**
	 * Request code for LockPatternActivity, handled in onActivityResult.
	 */
	private static final int REQ_CREATE_PATTERN = 1;

	private SharedPreferences sp;

	/**
	 * homeKeyPressed and closing are set in onPause, navigateAway by clicks that open the PIN or
	 * pattern screens; onStop reads all three.
	 */
	private boolean homeKeyPressed;
	private boolean closing;
	private boolean navigateAway;

	private Preference prefSecurityAnswer;
	private ListPreference prefLockSystem;
	private ListPreference prefLockTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences_security);

		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_activity_security_preferences);
		sp = getPreferenceScreen().getSharedPreferences();
		homeKeyPressed = false;
		closing = false;

		prefSecurityAnswer = findPreference(KEY_SECURITY_ANSWER);
		// The answer is editable only when a stored answer exists and the stored question differs
		// from its default.
		prefSecurityAnswer.setEnabled(!getSecurityAnswer(this).equals("") && !getSecurityQuestion(this).equals(DEF_SECURITY_QUESTION));
		prefLockSystem = (ListPreference) findPreference(KEY_LOCK_SYSTEM);
		
		// With nothing stored, the list is seeded from SystemConfiguration: index 0 for PIN and 1
		// for pattern. This relies on the entries being in that order.
		if (prefLockSystem.getValue() == null) {
			int i = conf.isUsePin() ? 0 : 1;
			prefLockSystem.setValueIndex(i);
		}

		prefLockTimes = (ListPreference) findPreference(KEY_UNLOCK_TIME);
		// getEntry puts the entry's label in the summary, not the stored value.
		prefLockTimes.setSummary(prefLockTimes.getEntry());
		
		//Click listeners
		PreferenceScreen prefChangePass = (PreferenceScreen)findPreference(KEY_CHANGE_PASS);
		prefChangePass.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opening the PIN or pattern screen is navigation inside the app, so onStop must
				// not close this screen.
				navigateAway = true;
				if (SystemConfiguration.getInstance(SecurityPreference.this).isUsePin()) {
					showPinScreen(SecurityPreference.this);
				} 
				else {
					showPatternScreen(SecurityPreference.this);
				}
				return true;
			}
		});
		
		PreferenceScreen prefForwardMail = (PreferenceScreen)findPreference(KEY_FORWARD_MAIL);
		prefForwardMail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SystemConfiguration.sendEmail(SecurityPreference.this,
						getString(R.string.app_name),
						BlockWhatsapp.getInstance(SecurityPreference.this).getPassForEmailBody());
				return true;
			}
		});
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// PIN /////////
	// ---------------------------------------------------------------------------------------//

	public static void showPinScreen(Context context) {
		// Started with startActivity rather than for a result. This screen only sees a new PIN
		// through onResume, which reloads the lock type.
		Intent intentPin = new Intent(context, PinUnlockActivity.class);
		intentPin.putExtra(PrePatternActivity.PARAM_PATTERN_ACTION, PrePatternActivity.REQ_CREATE_PIN);
		context.startActivity(intentPin);
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// PATTERN /////////
	// ---------------------------------------------------------------------------------------//

	public static void showPatternScreen(Activity activity) {
		// Started for a result with REQ_CREATE_PATTERN, so the outcome arrives in the passed
		// activity's onActivityResult.
		Intent intentPattern = new Intent(
				LockPatternActivity.ACTION_CREATE_PATTERN, null, activity,
				LockPatternActivity.class);
		activity.startActivityForResult(intentPattern,
				REQ_CREATE_PATTERN);
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// LOCK SYSTEM //////////
	// ---------------------------------------------------------------------------------------//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		switch (requestCode) {
		case REQ_CREATE_PATTERN:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, getString(R.string.txt_pattern_saved),Toast.LENGTH_SHORT).show();
				// A saved pattern switches the lock type to pattern and mails the new password
				// data.
				conf.setUsePattern(true);

				BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
				bw.setAutoLocked(false);// Do not lock when returns to main activity
				SystemConfiguration.sendEmail(this, getString(R.string.app_name),
						bw.getPassForEmailBody());
			} else if (resultCode == RESULT_CANCELED) {
				// If creation was cancelled and no pattern is stored, the lock type falls back to
				// PIN so it does not point at a missing pattern.
				if (!conf.isPatternAvailable()) {
					conf.setUsePin(true);
				}
			}

			break;

		default:
			break;
		}
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// ACTIVITY METHODS ///////
	// ---------------------------------------------------------------------------------------//

	//Save cancel action
	@Override
	protected void onPause() {
		super.onPause();
		sp.unregisterOnSharedPreferenceChangeListener(this);
		
		// Same bookkeeping as the main screen: finishing means back or finish, and any other pause
		// counts as leaving the app.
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
		} 
		//User pressed the home button
		else if (homeKeyPressed && !navigateAway) {
			BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
			bw.setShowMainActivity(false);
			// Clearing show-main-pref makes PreferencesMain finish on its next onResume, so the
			// whole settings stack closes.
			bw.setShowMainPref(false);

			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		navigateAway = false;
		sp.registerOnSharedPreferenceChangeListener(this);

		int index;
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);

		// Rebuilt on every resume because PIN or pattern creation may have changed the lock type
		// while this screen was hidden. The listener is already registered, so if this index
		// differs from the stored value, onSharedPreferenceChanged also handles the change.
		index=SystemConfiguration.getInstance(this).isUsePin()?0:1;
		prefLockSystem.setValueIndex(index);
		prefLockSystem.setSummary((SystemConfiguration.getInstance(this).isUsePin()) ? R.string.pref_title_pin : R.string.pref_title_pattern);

		// A pending mail request is sent here and then cleared, so it goes out once.
		if (bw.isSendMail()) {
			SystemConfiguration.sendEmail(this, getString(R.string.app_name), bw.getPassForEmailBody());
			bw.setSendMail(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;

		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// PREFERENCES LISTENER ////////
	// ---------------------------------------------------------------------------------------//

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,final String key) {
		boolean bAux;

		SystemConfiguration conf = SystemConfiguration.getInstance(getApplicationContext());
		if (key.equals(KEY_LOCK_SYSTEM)) {
			// Any value other than pin, including a missing one, counts as pattern.
			bAux = sharedPreferences.getString(key, DEF_LOCK_SYSTEM_PATTERN).equals(DEF_LOCK_SYSTEM_PIN);
			conf.setUsePinSec(bAux);
			// There are four cases. If the chosen type already has data, only a toast is shown. If
			// it has none, the creation screen opens and navigateAway stops onStop from closing
			// this screen. For example, choosing pattern with no pattern stored opens
			// LockPatternActivity, and cancelling there falls back to PIN in onActivityResult.
			if (bAux && conf.isPINAvailable()) {// Show PIN - IS available
				Toast.makeText(this, R.string.txt_lock_system_set_pin,Toast.LENGTH_SHORT).show();
			} else if (bAux && !conf.isPINAvailable()) {// Show PIN - IS NOT available
				navigateAway = true;
				showPinScreen(this);
			} else if (!bAux && conf.isPatternAvailable()) { // Show PATTERN - IS available
				Toast.makeText(this, R.string.txt_lock_system_set_pattern,Toast.LENGTH_SHORT).show();
			} else if (!bAux && !conf.isPatternAvailable()) { // Show PATTERN - IS
																// NOT available
				navigateAway = true;
				showPatternScreen(this);
			}
			prefLockSystem.setSummary(bAux ? R.string.pref_title_pin : R.string.pref_title_pattern);
		} else if (key.equals(KEY_SHOW_PATTERN)) {
			bAux = sharedPreferences.getBoolean(key, DEF_SHOW_PATTERN);
			// Stealth mode is the inverse of showing the pattern.
			DisplayPrefs.setStealthMode(this, bAux ? false : true);
			conf.setShowPattern(bAux);
		} else if (key.equals(KEY_SECURITY_QUESTION)) {
			String sAux = sharedPreferences.getString(key,DEF_SECURITY_QUESTION);
			conf.setSecurityQuestion(sAux);
			bAux = sAux.equals(DEF_SECURITY_QUESTION) ? false : true;
			prefSecurityAnswer.setEnabled(bAux);

			// A question other than the default opens a dialog prefilled with the stored answer;
			// OK saves the text, and cancel keeps the old answer.
			if (bAux) {
				final EditText editText = new EditText(this);
				LayoutParams layParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				editText.setLayoutParams(layParam);
				editText.setText(sharedPreferences.getString(KEY_SECURITY_ANSWER,""));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.pref_title_security_answer);
				builder.setView(editText);
				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String value = editText.getText().toString();
						try {
							// Writes through the preference's editor; if that throws, the same
							// value is written straight to the default shared preferences. While
							// the listener is registered, the commit also fires the
							// KEY_SECURITY_ANSWER branch below.
							prefSecurityAnswer.getEditor().putString(KEY_SECURITY_ANSWER, value).commit();
						} catch (Exception e) {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							sp.edit().putString(KEY_SECURITY_ANSWER, value).commit();
						}
						prefSecurityAnswer = findPreference(KEY_SECURITY_ANSWER);
						SystemConfiguration conf = SystemConfiguration.getInstance(getApplicationContext());
						conf.setSecurityAnswer(value);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.create();
				builder.show();
			}
		} else if (key.equals(KEY_SECURITY_ANSWER)) {
			String sAux = sharedPreferences.getString(key, DEF_SECURITY_ANSWER);
			conf.setSecurityAnswer(sAux);
		} else if (key.equals(KEY_UNLOCK_TIME)) {
			// A stored value that is not a number makes parseLong throw NumberFormatException.
			long lAux = Long.parseLong(sharedPreferences.getString(key,DEF_UNLOCK_TIME));
			conf.setUnlockTime(lAux);

			// The summary follows the list's label for the newly stored value.
			prefLockTimes.setSummary(prefLockTimes.getEntry());
		}
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// METHODS ///////
	// ---------------------------------------------------------------------------------------//

	public static boolean isUsePINEnabled(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to PIN when nothing is stored, unlike the listener, which reads a missing value
		// as pattern.
		return sp.getString(KEY_LOCK_SYSTEM, DEF_LOCK_SYSTEM_PIN).equals(DEF_LOCK_SYSTEM_PIN);
	}

	public static void setUsePIN(Context context, boolean b) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(KEY_LOCK_SYSTEM, b ? DEF_LOCK_SYSTEM_PIN : DEF_LOCK_SYSTEM_PATTERN);
		// commit writes the value before returning.
		edit.commit();
	}

	public static boolean isShowPatternEnabled(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(KEY_SHOW_PATTERN, DEF_SHOW_PATTERN);
	}

	public static String getSecurityQuestion(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(KEY_SECURITY_QUESTION, DEF_SECURITY_QUESTION);
	}

	public static String getSecurityAnswer(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(KEY_SECURITY_ANSWER, DEF_SECURITY_ANSWER);
	}

	public static long getUnlockTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Same parse as the listener: returns the default when nothing is stored, and throws
		// NumberFormatException for a value that is not a number.
		return Long.parseLong(sp.getString(KEY_UNLOCK_TIME,DEF_UNLOCK_TIME));
	}


}
