/*
 * Runs a started service that every 500 ms asks BlockWhatsapp for the foreground package and shows
 * the unlock window over locked ones. A Timer gives the ticks, but each tick only posts a Runnable
 * to a Handler made in onCreate, so the check itself runs on the main thread. A home-screen app in
 * front clears the temporary unlock, and onDestroy cancels the timer.
 */
package com.lorvevio.locktelegram.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorvevio.locktelegram.model.BlockWhatsapp;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates service to check for running processes every UPDATE_INTERVAL (500)
 * to determine which app is on foreground.
 */
public class AppLaunchCheckService extends Service {

    private Handler handler;
    private Timer timer;

    /**
     * Period in milliseconds for scheduleAtFixedRate; the first tick has no delay.
     */
    private static int UPDATE_INTERVAL = 500;

    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, so it binds to the main thread's looper and every posted check runs
        // there; timer must exist before checkForRunningApps schedules on it.
        handler = new Handler();
        timer = new Timer();
        checkForRunningApps();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is never read, so
        // it may be null.
        return START_STICKY;
    }

    /**
     * Periodically checks the foreground app and shows the unlock window for locked apps
     */
    private void checkForRunningApps() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        BlockWhatsapp bw = BlockWhatsapp.getInstance(AppLaunchCheckService.this);
                        final String lastUnlockedPackage = bw.getLastTempUnlockedPkg();
                        String packageName = null;

                        final String topPackage = bw.getForegroundPackage();
                        if (topPackage != null) {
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

                                // packageName is set only when a foreground package is known and
                                // at least one home activity resolves; otherwise it stays null and
                                // goes to findLockedAppByPackage as is.
                                packageName = topPackage;
                                // Returning to the launcher ends the temporary unlock
                                if (launchers.contains(packageName)) {
                                    bw.resetLastTempUnlockedPkg();
                                    return;
                                }
                            }
                        }

                        // A negative index means the package is not on the locked list.
                        if (bw.findLockedAppByPackage(packageName) < 0) {
                            return;
                        }

                        // The package unlocked last is covered only once shouldLockPackage says
                        // so; any other locked package gets the window on every tick it is in
                        // front.
                        if (TextUtils.equals(lastUnlockedPackage, packageName)) {
                            if (bw.shouldLockPackage(packageName)) {
                                bw.setLockWindowShown(true);
                                BlockWhatsapp.showUnlockWindow(AppLaunchCheckService.this, packageName, false);
                            }
                        } else {
                            bw.setLockWindowShown(true);
                            BlockWhatsapp.showUnlockWindow(AppLaunchCheckService.this, packageName, false);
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
        // Stops future ticks; runnables already posted to handler are not removed.
        if (timer != null) {
            timer.cancel();
        }
    }

}
