/*
 * Top-level settings screen that links to the general and security screens and closes itself when
 * the user leaves the app rather than moving between screens. Clicks set navigateAway before
 * starting a child screen. onPause records whether the activity is finishing (closing) or only
 * hidden (homeKeyPressed), and onStop acts on those flags. onResume finishes at once when the
 * shared BlockWhatsapp state says the main preferences should not show. A RESULT_OK from the
 * general screen, sent after a language change, makes this screen restart itself the same way.
 */
package com.lorvevio.locktelegram.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.model.BlockWhatsapp;

@SuppressWarnings("deprecation")
public class PreferencesMain extends SherlockPreferenceActivity {
	/**
	 * Request code for the general screen, matched in onActivityResult.
	 */
	protected static final int REQUEST_CODE_GENERAL = 1560;

	private boolean homeKeyPressed;
	private boolean navigateAway;
	private boolean closing;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		homeKeyPressed = false;
		closing = false;

		// Set preference icons on Android 3.0 and later
		IconPreferenceScreen aux;
		// The cast throws ClassCastException unless the preference under this key is an
		// IconPreferenceScreen.
		aux = (IconPreferenceScreen) findPreference(getString(R.string.pref_key_general));
		Resources res = getResources();
		Drawable icon = res.getDrawable(R.drawable.ic_list);
		// setIcon is called only on API 11 and newer; older versions get no icon from this code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) aux.setIcon(icon);

		aux = (IconPreferenceScreen) findPreference(getString(R.string.pref_key_security));
		icon = res.getDrawable(R.drawable.ic_security);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) aux.setIcon(icon);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_activity_settings);

		Preference prefSecurity = findPreference(getString(R.string.pref_key_security));
		prefSecurity.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Marks the coming stop as navigation inside the app, so onStop does not treat it
				// as leaving with home.
				navigateAway = true;
				startActivity(new Intent(PreferencesMain.this,SecurityPreference.class));
				return true;
			}
		});

		Preference prefGeneral = findPreference(getString(R.string.pref_key_general));
		prefGeneral.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				navigateAway = true;
				// Started for a result so that a language change on the general screen can restart
				// this screen too.
				startActivityForResult(new Intent(PreferencesMain.this,GeneralPreference.class),REQUEST_CODE_GENERAL);

				return true;
			}
		});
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

	@Override
	protected void onPause() {
		super.onPause();
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		// Left with home on a settings screen: the main screen is to close, not show again
		if (bw.isShowMainPref()) {
			bw.setShowMainActivity(true);
		}


		// isFinishing separates back or finish from being hidden. A hidden pause is counted as a
		// home press, and onStop then decides by also checking navigateAway.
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
			BlockWhatsapp.getInstance(this).setNavigateAwayfromMain(false);

		} else if (homeKeyPressed && !navigateAway) {
			navigateAway = false;
			// The user left the app rather than opening a child screen, so the show-main flag is
			// cleared and this screen closes instead of being resumed later.
			BlockWhatsapp.getInstance(this).setShowMainActivity(false);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reset on each resume, so a later stop is again judged as a possible home press.
		navigateAway = false;

		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		// SecurityPreference clears this flag when left with home, so this screen also closes when
		// it is brought back.
		if (!bw.isShowMainPref()) {
			bw.setShowMainActivity(false);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case REQUEST_CODE_GENERAL:
			if (resultCode == RESULT_OK) {
				// Passes RESULT_OK on to its own caller and recreates itself without animation, so
				// this screen also shows the new language.
				setResult(RESULT_OK);
				this.finish();
				startActivity(new Intent(getApplicationContext(),PreferencesMain.class));
				overridePendingTransition(0, 0);
			}

			break;
		default:
			break;
		}
	}
}
