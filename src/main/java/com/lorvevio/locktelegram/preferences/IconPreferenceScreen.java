package com.lorvevio.locktelegram.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * An entry of the main settings screen with an icon; its click listener opens the settings
 * screen it stands for (android.preference.PreferenceScreen is final, so this takes its place).
 */
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
