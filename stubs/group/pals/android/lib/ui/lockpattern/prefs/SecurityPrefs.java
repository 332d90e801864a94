/*
 * Stand-in for the lock-pattern library's security settings (no registry serves the library):
 * the stored pattern and whether a created pattern is stored by LockPatternActivity itself.
 * They live in the SharedPreferences file named after LockPatternActivity, the pattern as a
 * string under "raw_pattern".
 */
package group.pals.android.lib.ui.lockpattern.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

public class SecurityPrefs {

	private static final String KEY_PATTERN = "raw_pattern";
	private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";

	static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(LockPatternActivity.class.getName(), Context.MODE_PRIVATE);
	}

	public static void setAutoSavePattern(Context context, boolean autoSave) {
		getPrefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).commit();
	}

	public static boolean isAutoSavePattern(Context context) {
		return getPrefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
	}

	public static void setPattern(Context context, char[] pattern) {
		getPrefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).commit();
	}

	/**
	 * @return the stored pattern, or null when there is none
	 */
	public static char[] getPattern(Context context) {
		String pattern = getPrefs(context).getString(KEY_PATTERN, null);
		return pattern == null ? null : pattern.toCharArray();
	}
}
