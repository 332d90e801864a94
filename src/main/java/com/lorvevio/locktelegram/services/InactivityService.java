/*
 * Adds a 1x1 overlay window at the top-left corner in onCreate and removes it in onDestroy.
 * FLAG_WATCH_OUTSIDE_TOUCH delivers an ACTION_OUTSIDE event to that window for touches elsewhere,
 * and its listener writes the current time to the default shared preferences. FLAG_NOT_FOCUSABLE
 * and FLAG_NOT_TOUCH_MODAL keep input going to the apps underneath. START_STICKY asks the system
 * to recreate the service after it is killed.
 */
package com.lorvevio.locktelegram.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorvevio.locktelegram.preferences.SystemConfiguration;

/**
 * Records the time of the user's last touch anywhere on the screen under
 * SystemConfiguration.LAST_INTERACTION_TIME, which decides whether a temporarily unlocked app
 * locks again. A tiny overlay window is told of every touch outside it and lets it through.
 */
public class InactivityService extends Service {

    private WindowManager windowManager;
    private View touchView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is used by starting it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        touchView = new View(this);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // commit writes before returning; every touch overwrites the previous time.
                PreferenceManager.getDefaultSharedPreferences(InactivityService.this).edit()
                        .putLong(SystemConfiguration.LAST_INTERACTION_TIME, System.currentTimeMillis())
                        .commit();
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
        // TYPE_PHONE places the window above other apps, which needs the draw-over-other-apps
        // permission; 1x1 pixels keeps it out of the way of touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(touchView, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the view stops the overlay from staying on screen after the service ends.
        windowManager.removeView(touchView);
    }
}
