/*
 * Stand-in for the lock-pattern library's display settings (no registry serves the library):
 * stealth mode, in which LockPatternActivity does not show the cells as they are tapped. Stored
 * beside SecurityPrefs.
 */
package group.pals.android.lib.ui.lockpattern.prefs;

import android.content.Context;

public class DisplayPrefs {

	private static final String KEY_STEALTH_MODE = "stealth_mode";

	public static void setStealthMode(Context context, boolean stealthMode) {
		SecurityPrefs.getPrefs(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).commit();
	}

	public static boolean isStealthMode(Context context) {
		return SecurityPrefs.getPrefs(context).getBoolean(KEY_STEALTH_MODE, false);
	}
}
