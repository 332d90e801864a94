/*
 * Runs another variant of the lock check as a started service: every 500 ms it builds a one-entry
 * process list from BlockWhatsapp's foreground package, filters it, and shows the unlock window
 * for a locked app. The reconsiderBlocking field links ticks: a home-screen app in front sets it,
 * and the next locked package reached is then treated as opened from home. The lock-time
 * preference and the inactivity time decide whether the temporary unlock is also reset.
 */
package com.lorvevio.locktelegram.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.RunningAppInfo;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates service to check for running processes every UPDATE_INTERVAL (500)
 * to determine which app is on foreground.
 */
public class AppLaunchCheckServiceBAK extends Service {

    private Handler handler;
    private Timer timer;

    /**
     * Tick period in milliseconds, used with no initial delay.
     */
    private static int UPDATE_INTERVAL = 500;
    /**
     * Unlike the runnable's fields, this survives between ticks; it is set when a launcher is in
     * front and cleared when a candidate package is reached.
     */
    private boolean reconsiderBlocking;

    public AppLaunchCheckServiceBAK() {
        reconsiderBlocking = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made on the main thread in onCreate, so every check posted to it runs there.
        handler = new Handler();
        timer = new Timer();
        checkForRunningApps();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after a kill; the intent is not read.
        return START_STICKY;
    }

    /**
     * Periodically checks the foreground process and shows the unlock window for locked apps
     */
    private void checkForRunningApps() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    // A new Runnable is built for each tick, so apkInfo and lastFrontAppPkg begin
                    // again every time and carry nothing from earlier ticks.
                    private RunningAppInfo apkInfo;
                    private String lastFrontAppPkg = "";

                    @Override
                    public void run() {
                        // Since Android 5.1 getRunningAppProcesses lists only this app's own
                        // process, so the app in front stands for the foreground process.
                        final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
                        // With no foreground package known, the list stays empty and the tick does
                        // nothing; otherwise its one entry is marked foreground so the importance
                        // test below passes.
                        final String topPackage = BlockWhatsapp.getInstance(AppLaunchCheckServiceBAK.this)
                                .getForegroundPackage();
                        if (topPackage != null) {
                            ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
                                    topPackage, 0, new String[] { topPackage });
                            front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                            processes.add(front);
                        }
                        for (ActivityManager.RunningAppProcessInfo info : processes) {
                            try {
                                if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                        || lastFrontAppPkg.equals(info.pkgList[0]))
                                    continue;

                                apkInfo = BlockWhatsapp.getInfoFromPackageName(AppLaunchCheckServiceBAK.this,
                                        info.pkgList[0]);
                                // Packages with no info, with flags exactly equal to FLAG_SYSTEM,
                                // or with a null versionName are skipped.
                                if (apkInfo == null
                                        || apkInfo.getpInfo().applicationInfo.flags
                                        == ApplicationInfo.FLAG_SYSTEM || apkInfo.getpInfo().versionName == null)
                                    continue;

                                lastFrontAppPkg = info.pkgList[0];
                                BlockWhatsapp bw = BlockWhatsapp.getInstance(AppLaunchCheckServiceBAK.this);
                                boolean isPkgOnTop = false;

                                if (topPackage != null) {
                                    // lastFrontAppPkg was just taken from the only entry, which is
                                    // topPackage, so isPkgOnTop is true whenever this point is
                                    // reached.
                                    if (topPackage.equals(lastFrontAppPkg)) {
                                        isPkgOnTop = true;
                                    }

                                    PackageManager pm = getPackageManager();
                                    Intent home = new Intent(Intent.ACTION_MAIN);
                                    home.addCategory(Intent.CATEGORY_HOME);
                                    List<ResolveInfo> homes = pm.queryIntentActivities(home,
                                            PackageManager.MATCH_DEFAULT_ONLY);
                                    if (homes != null && homes.size() > 0) {
                                        ArrayList<String> launchers = new ArrayList<>();
                                        for (int i = 0; i < homes.size(); i++)
                                            if (homes.get(i).activityInfo != null) {
                                                final String pkg = homes.get(i).activityInfo.packageName;
                                                launchers.add(pkg);
                                            }

                                        // Any package whose activity answers the home intent with
                                        // MATCH_DEFAULT_ONLY counts as a launcher; finding one in
                                        // front sets the flag and skips the lock check.
                                        if (launchers.contains(topPackage)) {
                                            reconsiderBlocking = true;
                                            continue;
                                        }

                                    }

                                }

                                // This app's own package is never locked.
                                if (lastFrontAppPkg != null && !lastFrontAppPkg.equals(getPackageName()) && isPkgOnTop) {
                                    boolean isLocked = bw.isAppLocked(lastFrontAppPkg);
                                    // After the launcher, a locked app that is open for its
                                    // unlock time is a candidate too.
                                    if (isLocked || reconsiderBlocking && bw.findLockedAppByPackage(lastFrontAppPkg) != -1) {
                                        // The flag is consumed once a candidate package is
                                        // reached; cameFromHome keeps it for the test below.
                                        boolean cameFromHome = reconsiderBlocking;
                                        reconsiderBlocking = false;

                                        // Lock time comes from a string preference, default
                                        // "60000", and is raised to at least 30000 ms: "15000"
                                        // gives 30000, "120000" stays 120000, and text that fails
                                        // to parse leaves the 60000 default.
                                        long lockTime = 60 * 1000; // 60 secs
                                        String lt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                .getString(getString(R.string.pref_key_lock_time), "60000");
                                        try {
                                            lockTime = Long.valueOf(lt);
                                            if (lockTime < 30 * 1000)
                                                lockTime = 30 * 1000;
                                        } catch (Exception e) {
                                            if (lockTime < 30 * 1000)
                                                lockTime = 30 * 1000;
                                        }

                                        // Now minus the last interaction time in default
                                        // preferences; if none was stored, the fallback 0 makes
                                        // this the full current epoch time, so the result is very
                                        // large.
                                        long inactivityTime = SystemConfiguration.getInactivityTime(AppLaunchCheckServiceBAK.this);
                                        // && binds before ||, so the temporary unlock is reset
                                        // when coming from home, or when this package was the last
                                        // unlocked one and inactivity reached lockTime; for
                                        // example lockTime 60000 and inactivity 45000 with no home
                                        // visit falls to the else branch.
                                        if (bw.getLastTempUnlockedPkg().equals(lastFrontAppPkg)
                                                && inactivityTime >= lockTime
                                                || cameFromHome) {

                                            bw.setLockWindowShown(true);
                                            bw.resetLastTempUnlockedPkg();
                                            BlockWhatsapp.showUnlockWindow(AppLaunchCheckServiceBAK.this,
                                                    lastFrontAppPkg, false);

                                        } else {
                                            // The window is shown here as well; only the temporary
                                            // unlock is left in place.
                                            bw.setLockWindowShown(true);
                                            BlockWhatsapp.showUnlockWindow(AppLaunchCheckServiceBAK.this,
                                                    lastFrontAppPkg, false);

                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // Errors for a single process are ignored
                            }
                        }

                    }
                });
            }
        }, 0, UPDATE_INTERVAL);
    }

    /**
     * Stop service
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Stops future ticks; runnables already posted to handler are not removed.
            timer.cancel();
        }
    }

}
