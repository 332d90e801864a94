/*
 * Keeps one shared instance, built from the application context, that tracks which installed apps
 * are locked and decides when a lock screen must appear. Installed apps are read from the
 * PackageManager into two cached, label-sorted lists, one for system apps and one for the rest.
 * The locked set is read from TableApkLocked and written back on every lock, unlock or temporary
 * unlock. Lock checks compare a per-app temporary-unlock timestamp, or the last user interaction,
 * with the unlock time configured in SystemConfiguration. Static helpers launch the pattern or PIN
 * screen, detect whether one is already in front, and find the foreground package, while the
 * boolean flags are plain shared state behind getters and setters.
 */
package com.lorvevio.locktelegram.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lorvevio.locktelegram.PinUnlockActivity;
import com.lorvevio.locktelegram.PrePatternActivity;
import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;
import com.lorvevio.locktelegram.services.AppLaunchCheckService;
import com.lorvevio.locktelegram.services.InactivityService;
import com.lorvevio.locktelegram.utilities.ToastExpander;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BlockWhatsapp {

	private static final String TAG = "com.kiwiio.blockwhatsapp.model.BlockWhatsapp";
	
	/**
	 * movePackagesToTop moves these three packages to the top of the app lists.
	 */
	public static final String PLAY_STORE_PACKAGE = "com.android.vending";
	public static final String PKG_INSTALLER_PACKAGE = "com.android.packageinstaller";
	public static final String SETTINGS_PACKAGE = "com.android.settings";

	private Context context;
	private PackageManager pm;
	private boolean showMainActivity; // should check whether the locking service will show the locking screen
	private boolean lockWindowShown; // should check whether the lock dialog is already showing
	private boolean autoLocked; // should check whether the pattern screen was shown automatically or we entered explicitely
	private boolean mainBackPressed; // should check whether the back button was pressed over the pattern activity
	private boolean sendMail; // should check whether an email needs to be sent to the user
	private boolean showRecovery; // when returning to the recovery activity a flag must be set
	private boolean retryCountExceeded; // the retry counter safety measure has triggered
	private boolean navigateAwayfromMain; // when a is main preference clicked we should go away
	private boolean showMainPref; // if walking away from the main activity we must not show the main preferences
	private boolean homeOnLockPressed; // if home was pressed on the pattern screen then do not show the unlock dialogs
	/**
	 * Entry for SystemConfiguration.WHATSAPP_PACKAGE, which loadApps keeps here instead of in
	 * either installed list; it stays null until loadApps finds that package installed.
	 */
	private RunningAppInfo appWhatsApp;
	private String lastTempUnlockedPkg; // keep track of the last temp. unlocked package
	private String foregroundPkg; // the last app that the usage events showed in front
	/**
	 * Starts at 0, so the first query in getForegroundPackage reads every event the system still
	 * keeps.
	 */
	private long foregroundEventsRead; // usage events up to this time are read
	
	/**
	 * Created once by getInstance and then shared; getInstance does no locking.
	 */
	private static BlockWhatsapp instance;
	
	/** List of the installed apps */
	private List<RunningAppInfo> installedDownloadedApps;
	private List<RunningAppInfo> installedSystemApps;
	
	/**
	 * Rows of TableApkLocked as RunningAppInfo objects; an entry's unlock time is 0 while locked,
	 * or the moment of a temporary unlock. Several methods look entries up by package name with a
	 * linear scan.
	 */
	private List<RunningAppInfo> lockedApps;

	public String getLastTempUnlockedPkg() {
		return lastTempUnlockedPkg;
	}

	/**
	 * Restores the "none" value set in the constructor.
	 */
	public void resetLastTempUnlockedPkg() {
		this.lastTempUnlockedPkg = "none";
	}

	public RunningAppInfo getAppWhatsApp() {
		return appWhatsApp;
	}

	public boolean isHomeOnLockPressed() {
		return homeOnLockPressed;
	}

	public void setHomeOnLockPressed(boolean homeOnLockPressed) {
		this.homeOnLockPressed = homeOnLockPressed;
	}

	public boolean isShowMainPref() {
		return showMainPref;
	}

	public void setShowMainPref(boolean showMainPref) {
		this.showMainPref = showMainPref;
	}

	public boolean isNavigateAwayfromMain() {
		return navigateAwayfromMain;
	}

	public void setNavigateAwayfromMain(boolean navigateAwayfromMain) {
		this.navigateAwayfromMain = navigateAwayfromMain;
	}

	public boolean isRetryCountExceeded() {
		return retryCountExceeded;
	}

	public void setRetryCountExceeded(boolean retryCountExceeded) {
		this.retryCountExceeded = retryCountExceeded;
	}

	public boolean isShowRecovery() {
		return showRecovery;
	}

	public void setShowRecovery(boolean showRecovery) {
		this.showRecovery = showRecovery;
	}

	public boolean isSendMail() {
		return sendMail;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}

	public boolean isMainBackPressed() {
		return mainBackPressed;
	}

	public void setMainBackPressed(boolean mainBackPressed) {
		this.mainBackPressed = mainBackPressed;
	}

	public boolean isAutoLocked() {
		return autoLocked;
	}

	public void setAutoLocked(boolean autoLocked) {
		this.autoLocked = autoLocked;
	}

	public boolean isLockWindowShown() {
		return lockWindowShown;
	}

	public void setLockWindowShown(boolean lockWindowShown) {
		this.lockWindowShown = lockWindowShown;
	}

	public boolean isShowMainActivity() {
		return showMainActivity;
	}

	public void setShowMainActivity(boolean showMainActivity) {
		this.showMainActivity = showMainActivity;
	}

	/**
	 * Stores the application context rather than the caller's, so the singleton does not hold an
	 * activity; the argument is used only on the first call.
	 */
	public static BlockWhatsapp getInstance(Context context) {
		if (instance == null) {
			instance = new BlockWhatsapp(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Loads the locked set at construction, so isAppLocked and shouldLockPackage work before any
	 * app list is loaded.
	 */
	private BlockWhatsapp(Context context) {
		this.context = context;
		pm = this.context.getPackageManager();
		showMainActivity = true;
		SecurityPrefs.setAutoSavePattern(this.context, true);
		lockWindowShown = false;
		autoLocked = true;
		mainBackPressed = false;
		sendMail = false;
		showRecovery = false;
		retryCountExceeded = false;
		navigateAwayfromMain = false;
		showMainPref = true;
		homeOnLockPressed = false;
		appWhatsApp = null;
		lastTempUnlockedPkg = "none";
		loadLockedApps();
	}

	/**
	 * gets a list of the installed system apps
	 */
	public List<RunningAppInfo> getInstalledSystemApps() {
		// If either list is missing, loadApps rebuilds both; otherwise only each cached entry's
		// locked flag is recomputed, since a temporary unlock may have expired.
		if (installedDownloadedApps == null || installedSystemApps == null) {
			loadApps();
		} else {
			updateLockStatusSystem();
		}
		
		return installedSystemApps;
	}
	
	/**
	 * gets a list of installed apps in the system, excluding the system apps
	 */
	public List<RunningAppInfo> getInstalledDownloadedApps() {
		if (installedDownloadedApps == null || installedSystemApps == null) {
			loadApps();
		} else {
			updateLockStatusDownloaded();
		}
		
		return installedDownloadedApps;
	}
	
	/**
	 * gets a list of installed apps in the system
	 */
	public List<RunningAppInfo> getInstalledApps() {
		if (installedDownloadedApps == null || installedSystemApps == null) {
			loadApps();
		} else {
			updateLockStatusDownloaded();
			updateLockStatusSystem();
		}
		
		// A new list is built, so moving packages to the top here leaves the two cached lists in
		// their own order.
		List<RunningAppInfo> result = new LinkedList<RunningAppInfo>();
		result.addAll(installedDownloadedApps);
		result.addAll(installedSystemApps);
		
		movePackagesToTop(result);
		return result;
	}
	
	/**
	 * Moves each installer, store or settings entry to the front when it is met. Removing at i and
	 * inserting at 0 shifts the earlier items one place right, so the next item is still at i+1
	 * and none is skipped. The last one found ends up first: [A, Settings, B, Store] becomes
	 * [Settings, A, B, Store] and then [Store, Settings, A, B].
	 */
	private void movePackagesToTop(List<RunningAppInfo> installedApps) {
		for (int i = 0; i < installedApps.size(); i++) {
			RunningAppInfo rai = installedApps.get(i);
			if (rai.getPackageName().equals(PKG_INSTALLER_PACKAGE)) {
				installedApps.remove(i);
				installedApps.add(0, rai);
			} else if (rai.getPackageName().equals(PLAY_STORE_PACKAGE)) {
				installedApps.remove(i);
				installedApps.add(0, rai);
			} else if (rai.getPackageName().equals(SETTINGS_PACKAGE)) {
				installedApps.remove(i);
				installedApps.add(0, rai);
			}
		}
	}
	
	private void updateLockStatusDownloaded() {
		for (RunningAppInfo app: installedDownloadedApps) {
			app.setLocked(isAppLocked(app.getPackageName()));
		}
	}
	
	private void updateLockStatusSystem() {
		for (RunningAppInfo app: installedSystemApps) {
			app.setLocked(isAppLocked(app.getPackageName()));
		}
	}
	
	/**
	 * Drops the cached lists so the next getInstalled call reloads them; lockApp and the lockAll
	 * methods read the lists directly and need them loaded first.
	 */
	public void clear() {
		installedDownloadedApps = null;
		installedSystemApps = null;
	}
	
	public void startService() {
		context.startService(new Intent(context, AppLaunchCheckService.class));
		context.startService(new Intent(context, InactivityService.class));
	}
	
	/**
	 * Stops only AppLaunchCheckService; InactivityService, which startService also starts, is not
	 * stopped here.
	 */
	private static void stopService(Context context) {
		Intent iService = new Intent(context, AppLaunchCheckService.class);
		context.stopService(iService);
	}
	
	/**
	 * Rebuilds both lists from scratch and re-reads the locked set first, so each entry's locked
	 * flag matches the database. An app goes to the system list when FLAG_SYSTEM is set, otherwise
	 * to the downloaded list. Both lists are then sorted by label, and the special packages are
	 * moved to the top.
	 */
	public void loadApps() {
		installedSystemApps = new LinkedList<RunningAppInfo>();
		installedDownloadedApps = new LinkedList<RunningAppInfo>();
		
		loadLockedApps();
		
		List<ApplicationInfo> applications = pm.getInstalledApplications(0);
		for (ApplicationInfo app: applications) {
			
			// This app never appears in its own lists, so it cannot be locked from them.
			if (app.packageName.equals(context.getPackageName())) {
				continue;
			} 
			
			// The WhatsApp package is kept apart, with only its package name plus the id and
			// locked flag copied from the locked set when present.
			if (app.packageName.equals(SystemConfiguration.WHATSAPP_PACKAGE)) {
				appWhatsApp = new RunningAppInfo();
				appWhatsApp.setPackageName(app.packageName);
				
				loadIdFromLockedApp(appWhatsApp);
				continue;
			}
			
			String name = pm.getApplicationLabel(app).toString();
			// The version stays empty when the package lookup fails.
			String version = "";
			try {
				version = pm.getPackageInfo(app.packageName, 0).versionName;
			} catch (Exception e) {
			}
			
			Drawable icon = app.loadIcon(pm);
			
			RunningAppInfo rAppInfo = new RunningAppInfo(name, version, icon, app.packageName);
			rAppInfo.setLocked(isAppLocked(app.packageName));
			
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				installedSystemApps.add(rAppInfo);
			} else {
				installedDownloadedApps.add(rAppInfo);
			}
		}
		Collections.sort(installedDownloadedApps, ALPHA_COMPARATOR);
		Collections.sort(installedSystemApps, ALPHA_COMPARATOR);
		
		movePackagesToTop(installedDownloadedApps);
		movePackagesToTop(installedSystemApps);
	}
	
	/**
	 * Whether the app must be locked, has to do with time elapsed since last user interaction
	 */
	public boolean shouldLockPackage(String pkg) {
		// True only when pkg is in the locked set and more than the unlock time has passed since
		// the last user interaction. With a 60000 ms unlock time and a last interaction 90000 ms
		// ago, the result is true. Temporary unlocks are not consulted here.
		int pos = 0;
		while (pos < lockedApps.size() && !lockedApps.get(pos).getPackageName().equals(pkg)) pos++;
		
		boolean shouldLock = false;
		if (pos < lockedApps.size()) {
			long maxUnlockTime = SystemConfiguration.getInstance(context).getUnlockTime();
			long lastUserInteraction = SystemConfiguration.getLastInteraction(context);
			if (System.currentTimeMillis() - lastUserInteraction > maxUnlockTime) {
				shouldLock = true;
			}
		}
		return shouldLock;
	}
	
	/**
	 * An unlock time of 0 means locked; otherwise the app stays open while unlockTime +
	 * maxUnlockTime is still in the future. Unlocked at 1000 with a 5000 ms window, it is open
	 * before 6000 and locked from 6000 on. Once expired, the timestamp is reset to 0 and saved, so
	 * later checks and reloads see the app as locked.
	 */
	public boolean isAppLocked(String pkg) {
		int pos = 0;
		while (pos < lockedApps.size() && !lockedApps.get(pos).getPackageName().equals(pkg)) pos++;
		
		boolean result;
		if (pos >= lockedApps.size()) {
			result = false;
		} else {
			RunningAppInfo app = lockedApps.get(pos); 
			if (app.getUnlockTime() == 0) {
				result = true;
			} else {
				long maxUnlockTime = SystemConfiguration.getInstance(context).getUnlockTime();
				if (app.getUnlockTime() + maxUnlockTime > System.currentTimeMillis()) {
					result = false;
				} else {
					result = true;
					
					// Reset unlock time
					app.setUnlockTime(0);					
					TableApkLocked.getInstance(context).save(app);
				}
			}
		}
		
		return result;
	}

	/**
	 * Replaces the list with a fresh read, so RunningAppInfo objects held from the old list are no
	 * longer in it.
	 */
	private void loadLockedApps() {
		lockedApps = TableApkLocked.getInstance(context).getApksLocked();
	}
	
	/**
	 * Needs the installed lists loaded, since the check below scans them; an unknown package other
	 * than WhatsApp throws. An existing locked entry is reused, otherwise the installed entry or
	 * appWhatsApp is used. Locking saves the entry and adds it to the locked set only if it was
	 * not already there. Unlocking removes it from both the set and the table, and either way any
	 * temporary unlock is cleared.
	 */
	public void lockApp(String pkg, boolean lock) throws Exception {
		if (findAppByPackage(pkg) == null && !pkg.equals(SystemConfiguration.WHATSAPP_PACKAGE)) {
			throw new Exception();
		}
			
		int posLocked = findLockedAppByPackage(pkg);
		RunningAppInfo app;
		if (posLocked != -1) {
			app = lockedApps.get(posLocked);
		} else {
			if (!pkg.equals(SystemConfiguration.WHATSAPP_PACKAGE)) {
				app = findAppByPackage(pkg);
			} else {
				app = appWhatsApp;
			}
		}
		
		app.setUnlockTime(0);
		app.setLocked(lock);
		if (lock) { // Add it to DB
			if (posLocked == -1) {
				app.setId(0); // No row yet: any id left from an earlier lock is gone
			}
			TableApkLocked.getInstance(context).save(app);
			if (posLocked == -1) {
				lockedApps.add(app);
			}
		} else { // Remove from DB
			removeLockedApp(pkg);
			TableApkLocked.getInstance(context).delete(app);
		}
	}

	/**
	 * Only apps whose cached flag differs from the wanted state are passed to lockApp. An
	 * exception from lockApp stops the loop, leaving apps already handled changed.
	 */
	public void lockAllDownloadedApps(boolean lock) throws Exception {
		for (RunningAppInfo app: installedDownloadedApps) {
			if ((!app.isLocked() && lock) || (app.isLocked() && !lock)) {
				lockApp(app.getPackageName(), lock);
			}
		}
	}

	/**
	 * Same as lockAllDownloadedApps, applied to the system list.
	 */
	public void lockAllSystemApps(boolean lock) throws Exception {
		for (RunningAppInfo app: installedSystemApps) {
			if ((!app.isLocked() && lock) || (app.isLocked() && !lock)) {
				lockApp(app.getPackageName(), lock);
			}
		}
	}

	private void removeLockedApp(String packageName) {
		int pos = findLockedAppByPackage(packageName);
		if (pos != -1) {
			lockedApps.remove(pos);
		}
	}

	/**
	 * Linear scan returning the index of the first entry with this package, or -1 when there is
	 * none.
	 */
	public int findLockedAppByPackage(String pkg) {
		int pos = 0;
		while (pos < lockedApps.size() && !lockedApps.get(pos).getPackageName().equals(pkg)) pos++;
		
		if (pos >= lockedApps.size()) pos = -1;
		
		return pos;
	}

	/**
	 * Copies the table row id and locked flag from the matching locked entry; without a match, the
	 * app is left as it is.
	 */
	private void loadIdFromLockedApp(RunningAppInfo app) {
		int pos = findLockedAppByPackage(app.getPackageName());
		if (pos != -1) {
			app.setId(lockedApps.get(pos).getId());
			app.setLocked(lockedApps.get(pos).isLocked());
		}
	}
	
	/**
	 * Does nothing unless pkg is in the locked set. It stores now as the unlock time, which
	 * isAppLocked and getApksLocked treat as open until the configured unlock time has passed. It
	 * also updates the cached list entry and remembers the package. Any exception from the list
	 * update, such as when the lists are not loaded, is ignored.
	 */
	public void unlockAppTemp(String pkg) {
		int pos = findLockedAppByPackage(pkg);
		if (pos != -1) {
			lockedApps.get(pos).setUnlockTime(System.currentTimeMillis());
			TableApkLocked.getInstance(context).save(lockedApps.get(pos));
			try {
				updateAppLockStatusForUI(pkg, false); // Not locked anymore
			} catch (Exception e) {
			}
			lastTempUnlockedPkg = lockedApps.get(pos).getPackageName();
		}
	}

	/**
	 * Searches the downloaded list first and then the system list; a package in neither is left
	 * alone, and a null list throws.
	 */
	private void updateAppLockStatusForUI(String pkg, boolean locked) throws Exception {
		int pos = 0;
		while (pos < installedDownloadedApps.size() && !installedDownloadedApps.get(pos).getPackageName().equals(pkg)) pos++;
		if (pos == installedDownloadedApps.size()) {
			pos = 0;
			while (pos < installedSystemApps.size() && !installedSystemApps.get(pos).getPackageName().equals(pkg)) pos++;
			if (pos < installedSystemApps.size()) {
				installedSystemApps.get(pos).setLocked(locked);
			}
		} else {
			installedDownloadedApps.get(pos).setLocked(locked);
		}
	}
	
	/**
	 * Returns the cached entry from either list, downloaded first, after refreshing its id and
	 * locked flag from the locked set; returns null when the package is in neither list.
	 */
	private RunningAppInfo findAppByPackage(String pkg) {
		int pos = 0;
		while (pos < installedDownloadedApps.size() && !installedDownloadedApps.get(pos).getPackageName().equals(pkg)) pos++;
		RunningAppInfo result;
		if (pos == installedDownloadedApps.size()) {
			pos = 0;
			while (pos < installedSystemApps.size() && !installedSystemApps.get(pos).getPackageName().equals(pkg)) pos++;
			if (pos < installedSystemApps.size()) {
				result = installedSystemApps.get(pos);
			} else {
				result = null;
			}
		} else {
			result = installedDownloadedApps.get(pos);
		}
		if (result != null) {
			loadIdFromLockedApp(result);
		}
		return result;
	}

	/**
	 * True when a pattern or a PIN has been configured.
	 */
	public boolean isLockMethodSet() {
		SystemConfiguration conf = SystemConfiguration.getInstance(context);
		
		return conf.isPatternAvailable() || conf.isPINAvailable();
	}
	
	/**
	 * Orders by label with a Collator for the default locale, so names sort by that language's
	 * rules rather than by raw char values.
	 */
	public final static Comparator<RunningAppInfo> ALPHA_COMPARATOR = new Comparator<RunningAppInfo>() {
	    private final Collator  sCollator = Collator.getInstance();

	    @Override
		public int compare(RunningAppInfo object1, RunningAppInfo object2) {
	        return sCollator.compare(object1.getName(), object2.getName());
	    }
	};
	
	/**
	 * Pattern takes precedence over PIN, and FLAG_ACTIVITY_NEW_TASK is added for non-activity
	 * contexts, which cannot start an activity without it. The forgot option is passed only when
	 * security recovery is set and showForgot is true. Nothing starts while a lock screen is
	 * already in front; with neither method configured, AppLaunchCheckService is stopped instead.
	 */
	public static void showUnlockWindow(Context context, String pkg, boolean showForgot) {
		SystemConfiguration conf = SystemConfiguration.getInstance(context);
		if (conf.isUsePattern()) {
			Intent intentPattern = new Intent(context, PrePatternActivity.class);
			if (!(context instanceof Activity)) {
				intentPattern.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intentPattern.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); //TODO: Check if it closes childs activities
			intentPattern.putExtra(PrePatternActivity.PARAM_PATTERN_ACTION, PrePatternActivity.REQ_ENTER_PATTERN);
			intentPattern.putExtra(PrePatternActivity.PARAM_APP_PACKAGE, pkg);
			if (SystemConfiguration.getInstance(context).isSecurityRecoverySet() && showForgot) {
				intentPattern.putExtra(PrePatternActivity.PARAM_SHOW_FORGOT, showForgot);
			}
			intentPattern.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if (!isAlreadyBlocking(context)) {
				context.startActivity(intentPattern);
			}
		} else if (conf.isUsePin()) {
			Intent intentPin = new Intent(context, PinUnlockActivity.class);
			intentPin.putExtra(PrePatternActivity.PARAM_APP_PACKAGE, pkg);
			if (SystemConfiguration.getInstance(context).isSecurityRecoverySet() && showForgot) {
				intentPin.putExtra(PinUnlockActivity.PARAM_FORGOT_PIN, true);
			}
			if (!(context instanceof Activity)) {
				intentPin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intentPin.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intentPin.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if (!isAlreadyBlocking(context)) {
				context.startActivity(intentPin);
			}
		} else {
			stopService(context);
		}
	}
	
	/**
	 * True when one of this app's three lock screens is the top activity.
	 */
	private static boolean isAlreadyBlocking(Context context) {
		boolean blocking = false;
		if (isActivityInForeground(context, context.getPackageName(), PrePatternActivity.class.getSimpleName())
		|| isActivityInForeground(context, context.getPackageName(), PinUnlockActivity.class.getSimpleName())
		|| isActivityInForeground(context, context.getPackageName(), LockPatternActivity.class.getSimpleName())) {
			blocking = true;
		}
		
		// An installed "pro" variant of this app takes over the blocking
		PackageManager pkgMgr = context.getPackageManager();
		String pkgName = context.getPackageName();
		if (!pkgName.endsWith("pro")) {
			pkgName += "pro";
			try {
				@SuppressWarnings("unused")
				PackageInfo pInfo = pkgMgr.getPackageInfo(pkgName, 0);
				blocking = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		return blocking;
	}
	
	/**
	 * Used to check if the pattern activity is running in front. Then when a new activity is going to start checks 
	 * whether the pattern is running and if it is then does not call the pattern
	 */
	public static boolean isActivityInForeground(Context context, String packageName, String activityName) {
		// Looks only at the top task. It matches the package exactly, and matches the activity as
		// a case-insensitive substring of the class name, so a simple class name is enough.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > task = am.getRunningTasks(1);
		if (!task.isEmpty()) {
			ComponentName topActivity = task.get(0).topActivity; 
			if (topActivity.getPackageName().equals(packageName) && topActivity.getClassName().toLowerCase().contains(activityName.toLowerCase())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The package of the app in front. Since Android 5.0 getRunningTasks and
	 * getRunningAppProcesses list only this app's own, so there it is the last app that the usage
	 * events (usage access) show moving to the foreground.
	 */
	public String getForegroundPackage() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
			// Null when there is no running task.
			return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
		}
		// Reads only events since the previous call and keeps the last MOVE_TO_FOREGROUND package.
		// With no new event, the previous result is returned, and the result is null until one is
		// seen. Advancing foregroundEventsRead to now stops events from being read twice.
		long now = System.currentTimeMillis();
		UsageEvents events = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
				.queryEvents(foregroundEventsRead, now);
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.getNextEvent(event)) {
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				foregroundPkg = event.getPackageName();
			}
		}
		foregroundEventsRead = now;
		return foregroundPkg;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public static RunningAppInfo getInfoFromPackageName(Context context, String pkgName) {
		RunningAppInfo newInfo = new RunningAppInfo();
		try{
			PackageInfo p = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
			newInfo.setName(p.applicationInfo.loadLabel(context.getPackageManager()).toString());
			newInfo.setPackageName(p.packageName);
			newInfo.setVersion(p.versionName);
			newInfo.setIcon(p.applicationInfo.loadIcon(context.getPackageManager()));
			newInfo.setpInfo(p);
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			newInfo = null;
		}

		return newInfo;
	}

	/**
	 * Go the phone's home screen
	 */
	public void goHome() {
        // FLAG_ACTIVITY_NEW_TASK is needed because context is the application context;
        // lockWindowShown is cleared once the home screen is started.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
        lockWindowShown = false;
	}
	
	/**
	 * A PIN in use wins over the pattern; the result is empty when neither is in use.
	 */
	public String getPassForEmailBody() {
		SystemConfiguration conf = SystemConfiguration.getInstance(context);
		
		String pin = null;
		if (conf.isUsePin()) {
			pin = conf.getPIN();
		}
		
		String pattern = null;
		if (conf.isUsePattern()) {
			pattern = conf.getRawPattern();
		}

		String result = "";
		if (pin != null) {
			result = String.format(context.getString(R.string.txt_pin_mail), pin); 
		} else if (pattern != null) {
			// The raw pattern is read as digit pairs, row then column, each 0 to 2; an odd length
			// or a larger digit throws. For "0011", cells (0,0) and (1,1) are set, and the rows
			// print as "*  -  -", "-  *  -", "-  -  -", one per line.
			boolean[][] matrix = new boolean[3][3];
			String formattedPattern = "";
			for (int i = 0; i < pattern.length(); i+=2) {
				int x = Integer.parseInt(String.valueOf(pattern.charAt(i)));
				int y = Integer.parseInt(String.valueOf(pattern.charAt(i + 1)));
				matrix[x][y] = true;
			}

			for (int i = 0; i < matrix.length; i++) {
				for (int j = 0; j < matrix[0].length; j++) {
					formattedPattern += (matrix[i][j] ? "*" : "-") + "  ";
				}
				formattedPattern += "\n";
			}
			
			result = String.format(context.getString(R.string.txt_pattern_mail), formattedPattern);
		}

		return result;
	}
	
	/**
	 * Shows the toast_layout_root view from layout_toast as a centered toast, passing 2000 ms to
	 * ToastExpander.showFor.
	 */
	public static void showWelcomeMessage(Context context) {
		LayoutInflater li=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.layout_toast, null);
		View v = layout.findViewById(R.id.toast_layout_root);
		Toast aToast = new Toast(context);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.setView(v);
        ToastExpander.showFor(aToast, 2000L);
	}
}
