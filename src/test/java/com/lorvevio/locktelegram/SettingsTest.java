/*
 * Exercises the settings screens. PreferencesMain opens its two sub-screens, and GeneralPreference
 * switches the language. SecurityPreference changes the lock system, stealth mode, security
 * question and unlock time, and handles password change and the mail with the current secret.
 * click presses a preference by key and returns the intent it started. One test steps
 * MainActivity, PreferencesMain and SecurityPreference through their lifecycles by hand, to check
 * that leaving with home makes the lower screens finish when they come back.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.GeneralPreference;
import com.lorvevio.locktelegram.preferences.PreferencesMain;
import com.lorvevio.locktelegram.preferences.SecurityPreference;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;

/**
 * The settings screens.
 */
public class SettingsTest extends AppTestCase {

	/**
	 * performClick needs the preference screen as its argument; the next intent the screen started
	 * is returned.
	 */
	private static Intent click(PreferenceActivity screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		return nextStarted(screen);
	}

	@Test
	public void mainSettingsOpenGeneralAndSecurity() {
		PreferencesMain settings = Robolectric.buildActivity(PreferencesMain.class).setup().get();
		assertEquals(GeneralPreference.class.getName(),
				click(settings, str(R.string.pref_key_general)).getComponent().getClassName());
		assertEquals(SecurityPreference.class.getName(),
				click(settings, str(R.string.pref_key_security)).getComponent().getClassName());
	}

	/**
	 * The main screen is opened unlocked so that its menu can be used.
	 */
	@Test
	public void homeOnSecurityClosesTheScreensWhenTheyComeBack() {
		storePin("1234");
		BlockWhatsapp.getInstance(app).setAutoLocked(false);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(1);
		// Lifecycle steps follow a real stack: each new screen is set up before the one below it
		// is stopped.
		main.pause();
		ActivityController<PreferencesMain> settings = Robolectric.buildActivity(PreferencesMain.class,
				nextStarted(main.get())).setup();
		main.stop();
		Intent security = click(settings.get(), str(R.string.pref_key_security));
		settings.pause();
		ActivityController<SecurityPreference> securityScreen = Robolectric.buildActivity(SecurityPreference.class,
				security).setup();
		settings.stop();
		// Security is paused and stopped with nothing started on top, as the home key would leave
		// it. So when settings, and then main, restart, each finishes.
		securityScreen.pause().stop();

		settings.restart().resume();
		assertTrue(settings.get().isFinishing());
		settings.pause();
		main.restart().resume();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void choosingSpanishReloadsInSpanish() {
		GeneralPreference general = Robolectric.buildActivity(GeneralPreference.class).setup().get();
		((ListPreference) general.findPreference(str(R.string.pref_key_change_language))).setValue("es");
		assertTrue(general.isFinishing());

		GeneralPreference reloaded = Robolectric.buildActivity(GeneralPreference.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The rebuilt screen shows the Spanish title "Idioma".
		assertEquals("Idioma", reloaded.findPreference(str(R.string.pref_key_change_language)).getTitle());
	}

	@Test
	public void lockSystemStealthQuestionAndUnlockTime() {
		storePin("1234");
		SecurityPreference security = Robolectric.buildActivity(SecurityPreference.class).setup().get();
		SystemConfiguration conf = SystemConfiguration.getInstance(app);

		((ListPreference) security.findPreference("lock_system")).setValue("pattern");
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN,
				shadowOf(security).getNextStartedActivityForResult().intent.getAction());

		((CheckBoxPreference) security.findPreference("show_pattern")).setChecked(false);
		assertTrue(DisplayPrefs.isStealthMode(app));

		((EditTextPreference) security.findPreference("security_question")).setText("Pet?");
		// Setting the question opens a dialog for the answer. After OK and idle, the answer is in
		// the default shared preferences under security_answer, and SystemConfiguration reads back
		// the same value.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Rex");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Rex", PreferenceManager.getDefaultSharedPreferences(app).getString("security_answer", ""));
		assertEquals("Rex", conf.getSecurityAnswer());

		((ListPreference) security.findPreference("unlock_time")).setValue("300000");
		assertEquals(300000, conf.getUnlockTime());
	}

	@Test
	public void changePasswordAndMailWithPin() {
		storePin("1234");
		SecurityPreference security = Robolectric.buildActivity(SecurityPreference.class).setup().get();
		// With a PIN lock, change_pass starts PIN creation, and the mail text holds the PIN.
		assertEquals(PrePatternActivity.REQ_CREATE_PIN,
				click(security, "change_pass").getIntExtra(PrePatternActivity.PARAM_PATTERN_ACTION, 0));
		security.findPreference("mail_forward").performClick(security.getPreferenceScreen());
		assertEquals(str(R.string.txt_pin_mail, "1234"), mailedText(security));
	}

	@Test
	public void changePasswordAndMailWithPattern() {
		storePattern("00112220");
		ActivityController<SecurityPreference> controller = Robolectric.buildActivity(SecurityPreference.class).setup();
		SecurityPreference security = controller.get();
		security.findPreference("mail_forward").performClick(security.getPreferenceScreen());
		// The mail draws the pattern as three rows of three, with * for used cells. 00112220 uses
		// cells 00, 11, 22 and 20, which gives rows "* - -", "- * -" and "* - *".
		assertEquals(str(R.string.txt_pattern_mail, "*  -  -  \n-  *  -  \n*  -  *  \n"), mailedText(security));

		security.findPreference("change_pass").performClick(security.getPreferenceScreen());
		controller.pause().stop(); // the pattern screen covers it: no home key
		// Drawing 00102021 twice stores it. After restart the screen stays open, and the mail
		// shows cells 00, 10, 20 and 21: the left column plus the bottom middle.
		LockPatternActivity patternScreen = drawPatterns(security, "00102021", "00102021");
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, patternScreen.getIntent().getAction());
		controller.restart().resume();
		assertFalse(security.isFinishing());
		assertEquals(str(R.string.txt_pattern_mail, "*  -  -  \n*  -  -  \n*  *  -  \n"), mailedText(security));
	}
}
