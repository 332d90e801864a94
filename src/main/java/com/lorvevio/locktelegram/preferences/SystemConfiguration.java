package com.lorvevio.locktelegram.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.SplashScreenActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.Locale;

/**
 * System Configuration shared manager
 */
public class SystemConfiguration {

    // True if logging is enabled
    public static final boolean LOG = false;
    // Minimum lenght of the PIN
    public static final int PIN_MIN_LENGTH = 4;
    // Last user interaction with the app
    public static final String LAST_INTERACTION_TIME = "last_interaction";
    // Home screen shortcut: A previous shortcut has already been added to the Home Screen
    private static final String HOME_SCREEN_SHORTCUT_ADDED = "shortcut_added";
    // Launch screen show duration in milliseconds
    public static final int SPLASH_TIMEOUT = 1500;
    // Max failed attempts to input password
    public static final int MAX_ATTEMPTS = 5;
    // Package of the app to be locked
    public static final String WHATSAPP_PACKAGE = "org.telegram.messenger";

    private Context context;

    // Last unlock time
    private long unlockTime;
    // Language
    private String language;
    // Use PIN instead of Pattern
    private boolean usePin;
    // Show pattern to the user
    private boolean showPattern;
    // Security question
    private String securityQuestion;
    // Security answer
    private String securityAnswer;

    private String rawPattern;
    private String pin;

    private static SystemConfiguration instance = null;

    /**
     * Returns a singleton instance of the {@link SystemConfiguration} class.
     *
     * @param context Application context
     * @return {@link SystemConfiguration} singleton instance
     */
    public static SystemConfiguration getInstance(final Context context) {
        // The first caller's context is stored for the life of the process; contexts passed to
        // later calls are ignored, so callers should pass the application context.
        if (instance == null) {
            instance = new SystemConfiguration(context);
        }
        return instance;
    }

    private SystemConfiguration(final Context context) {
        this.context = context;
        this.usePin = SecurityPreference.isUsePINEnabled(context);
        this.showPattern = SecurityPreference.isShowPatternEnabled(context);
        this.securityQuestion = SecurityPreference.getSecurityQuestion(context);
        this.securityAnswer = SecurityPreference.getSecurityAnswer(context);
        this.language = GeneralPreference.getApplicationLanguage(context);
        this.unlockTime = SecurityPreference.getUnlockTime(context);

        // Must run before getRawPattern and getPIN, because both read prefs; calling them earlier
        // throws NullPointerException.
        loadSharedPreferences();

        this.rawPattern = getRawPattern();
        this.pin = getPIN();
    }

    /**
     * @return The last time the app was unlocked
     */
    public long getUnlockTime() {
        return unlockTime;
    }

    /**
     * Set the last time the app was unlocked
     *
     * @param unlockTime The last unlock time in milliseconds
     */
    public void setUnlockTime(long unlockTime) {
        // Updates memory only; nothing is written to SecurityPreference here. The same holds for
        // the language, show-pattern and security question/answer setters.
        this.unlockTime = unlockTime;
    }

    /**
     * @return The language set by the user
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Set the language
     *
     * @param language The language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @return True if use PIN is enabled
     */
    public boolean isUsePin() {
        return usePin;
    }

    /**
     * Set use PIN enabled
     *
     * @param usePin True to use PIN
     */
    public void setUsePin(boolean usePin) {
        this.usePin = usePin;
        SecurityPreference.setUsePIN(context, usePin);
    }

    /**
     * Set use PIN enabled (without updating SharedPreferences).
     *
     * @param usePin True to use PIN
     */
    public void setUsePinSec(boolean usePin) {
        // The stored preference keeps its old value until setUsePin or setUsePattern writes it.
        this.usePin = usePin;
    }

    /**
     * @return True if use Pattern is enabled
     */
    public boolean isUsePattern() {
        // PIN and pattern share one flag, so exactly one of them is active at a time.
        return !usePin;
    }

    /**
     * Set use pattern enabled
     *
     * @param usePattern True to use Pattern
     */
    public void setUsePattern(boolean usePattern) {
        this.usePin = !usePattern;
        SecurityPreference.setUsePIN(context, this.usePin);
    }

    /**
     * @return True if the pattern is shown to the user
     */
    public boolean isShowPattern() {
        return this.showPattern;
    }

    /**
     * Set show pattern enabled
     *
     * @param showPattern True to show Pattern
     */
    public void setShowPattern(boolean showPattern) {
        this.showPattern = showPattern;
    }

    /**
     * @return The security question
     */
    public String getSecurityQuestion() {
        return this.securityQuestion;
    }

    /**
     * Set the security question
     *
     * @param securityQuestion The security question
     */
    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    /**
     * @return The security question answer
     */
    public String getSecurityAnswer() {
        return this.securityAnswer;
    }

    /**
     * Set the security question answer
     *
     * @param securityAnswer The security question answer
     */
    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    /**
     * @return The saved pattern as a string
     */
    public String getRawPattern() {
        // An empty or missing stored value leaves the cached pattern unchanged; only a non-empty
        // value replaces it.
        String p = prefs.getString("raw_pattern", "");
        if (!p.equals("")) {
            rawPattern = p;
        }
        return rawPattern;
    }

    /**
     * Save the PIN in the SharedPreferences
     *
     * @param pin The PIN
     */
    public void setPIN(String pin) {
        // Null input, or input shorter than PIN_MIN_LENGTH after trimming, is ignored without
        // error. For example, " 12 " trims to length 2, below 4, so it is not saved. The untrimmed
        // string is what gets stored.
        if (pin != null) {
            if (pin.trim().length() >= PIN_MIN_LENGTH) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("unlock_pin", pin);
                this.pin = pin;
                // commit() writes synchronously, so the PIN is on disk when this method returns.
                editor.commit();
            }
        }
    }

    /**
     * @return The PIN as a String
     */
    public String getPIN() {
        // Preferences are read only while nothing is cached. After that, changes made to
        // "unlock_pin" elsewhere are not seen. An empty stored value leaves pin null.
        if (pin == null) {
            String p = prefs.getString("unlock_pin", "");
            if (!p.equals("")) {
                pin = p;
            }
        }
        return pin;
    }

    private SharedPreferences prefs;

    /**
     * Loads SharedPreferences
     */
    private void loadSharedPreferences() {
        // The file is named after LockPatternActivity's class name. "raw_pattern" and "unlock_pin"
        // live here, not in the default preferences used by the static helpers below.
        this.prefs = context.getSharedPreferences(LockPatternActivity.class.getName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Get raw SharedPreferences
     */
    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    /**
     * @return Return the default language for the current locale
     */
    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Change application language
     */
    public void changeApplicationLanguage() {
        Locale locale = new Locale(this.language);
        // This sets the default locale for the whole process, not just this context.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Send an e-mail
     *
     * @param ctx     Context
     * @param subject E-mail subject
     * @param body    E-mail body
     */
    public static void sendEmail(Context ctx, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that accept e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_TITLE, subject);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        Intent result = Intent.createChooser(emailIntent, ctx.getString(R.string
                .txt_utils_complete_action));

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        ctx.startActivity(result);
    }

    /**
     * @return True if pattern is available
     */
    public boolean isPatternAvailable() {
        // This checks the cached field and does not re-read preferences.
        return rawPattern != null && rawPattern.length() > 0;
    }

    /**
     * @return True if PIN is available
     */
    public boolean isPINAvailable() {
        return pin != null && pin.length() > 0;
    }

    /**
     * @return True if recovery is set up correctly
     */
    public boolean isSecurityRecoverySet() {
        // Both texts must be non-empty; whitespace alone counts as set.
        return this.securityQuestion.length() > 0 && this.securityAnswer.length() > 0;
    }

    /**
     * @param context Application context
     * @return The time elapsed since the last user interaction in milliseconds
     */
    public static long getInactivityTime(final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        // A missing key defaults to 0, so the result is the whole epoch time, which reads as very
        // long inactivity.
        long lastInteraction = prefs.getLong(LAST_INTERACTION_TIME, 0L);
        // For example, now 1,000,000 and last interaction 940,000 give 60,000 ms.
        return now - lastInteraction;
    }

    /**
     * @param context Application context
     * @return The last interaction of the user with the app
     */
    public static long getLastInteraction(final Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        long lastInteraction = prefs.getLong(LAST_INTERACTION_TIME, 0L);
        return lastInteraction;
    }

    /**
     * @param context Application context
     * @return True if a shortcut has already been added to the Home Screen
     */
    public static boolean isHomeScreenShortcutInstalled(Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(HOME_SCREEN_SHORTCUT_ADDED, false);
    }

    /**
     * Sets Home Screen Shortcut Installed to true
     *
     * @param context Application context
     */
    private static void setHomeScreenShortcutInstalled(Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HOME_SCREEN_SHORTCUT_ADDED, true);
        // The flag is written whether or not the launcher actually handled the broadcast.
        editor.commit();
    }

    /**
     * Adds a shortcut to the home screen
     *
     * @param context Application context
     */
    public static void addShortcut(Context context) {
        Intent shortcutIntent = new Intent(context, SplashScreenActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                .fromContext(context,
                        R.drawable.ic_launcher));

        // Launchers that do not handle this broadcast ignore it silently.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);

        setHomeScreenShortcutInstalled(context);
    }

}
