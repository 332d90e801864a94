/*
 * Shows the general settings screen and keeps the app language in step with its language list.
 * onCreate applies the stored language before building the screen, and seeds the list from
 * SystemConfiguration when no value is stored. While the activity is in the foreground it listens
 * for preference changes. A language change saves the new value, applies it and restarts the
 * activity with RESULT_OK, so the calling screen can rebuild as well.
 */
package com.lorvevio.locktelegram.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorvevio.locktelegram.R;

public class GeneralPreference extends SherlockPreferenceActivity implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences sp;
	private String KEY_LANGUAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		KEY_LANGUAGE = getString(R.string.pref_key_change_language);

		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		// Called before addPreferencesFromResource, so the screen's strings are resolved after
		// whatever this call changes.
		conf.changeApplicationLanguage();
		
		addPreferencesFromResource(R.xml.preferences_general);
		
		ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_change_language));
		
		// With no stored value, the list selects the entry whose value matches
		// SystemConfiguration's language. If none matches, the loop ends with index equal to
		// values.length and the first entry is used; for example, values {a, b} with language c
		// give index 2, which is reset to 0.
		if (pref.getValue() == null) {
			String defaultLanguage = SystemConfiguration.getInstance(this).getLanguage();
			String[] values = getResources().getStringArray(R.array.al_languages_values);
			int index=0;
			for(index=0;index<values.length;index++){
				if(values[index].equals(defaultLanguage))break;
			}
			if(index==values.length)index=0;
			pref.setValueIndex(index);
		}
		

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_activity_general_preferences);

		// Cached so that onResume and onPause register and unregister the listener on the same
		// SharedPreferences instance.
		sp = getPreferenceScreen().getSharedPreferences();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is active only between onResume and onPause, so changes made while another
		// screen is in front are not handled here.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sp.registerOnSharedPreferenceChangeListener(this);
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
	// ///////// LISTENER ///////
	// ---------------------------------------------------------------------------------------//

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		if (key.equals(KEY_LANGUAGE)) {
			String value = sharedPreferences.getString(KEY_LANGUAGE,SystemConfiguration.getDefaultLanguage());
			SystemConfiguration.getInstance(this).setLanguage(value);
			SystemConfiguration.getInstance(getApplicationContext()).changeApplicationLanguage();
			// Reload activity
			setResult(RESULT_OK);
			// Finishes and starts a fresh copy with no transition animation, so the screen is
			// rebuilt in the new language; RESULT_OK tells PreferencesMain to do the same.
			this.finish();
			startActivity(new Intent(getApplicationContext(),GeneralPreference.class));
			overridePendingTransition(0, 0);
		}
	}

	// ---------------------------------------------------------------------------------------//
	// ///////// METHODS ///////
	// ---------------------------------------------------------------------------------------//

	//Get application language
	public static String getApplicationLanguage(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the same key the language list writes, and falls back to SystemConfiguration's
		// default when nothing is stored.
		return sp.getString(context.getString(R.string.pref_key_change_language),SystemConfiguration.getDefaultLanguage());
	}

}
