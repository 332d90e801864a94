/*
 * Startup screen that applies the language, marks the main preferences for display, adds a
 * home-screen shortcut if missing, and schedules a repeating broadcast with START_SERVICE_ACTION.
 * After SPLASH_TIMEOUT it loads the app list and opens MainActivity if a lock method is set,
 * otherwise LockMethodActivity.
 */
package com.lorvevio.locktelegram;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import java.util.Calendar;

public class SplashScreenActivity extends Activity {

	private static String START_SERVICE_ACTION = "com.kiwiio.blockwhatsapp.action.START_SERVICE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();
		setContentView(R.layout.activity_splash);
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		bw.setShowMainPref(true);
		if (!SystemConfiguration.isHomeScreenShortcutInstalled(this)) {
			SystemConfiguration.addShortcut(this);
		}
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(START_SERVICE_ACTION);
		// Request code 0 with no flags matches the same PendingIntent on every launch, and
		// AlarmManager replaces an existing alarm for it rather than adding another.
		PendingIntent pintent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// First fires immediately, then every 1000 * 60 * 3 = 180000 ms (three minutes), waking
		// the device.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 60 * 3, pintent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted on every resume and this screen is never finished, so returning to it triggers
		// another load and navigation.
		new Handler().postDelayed(new Runnable() {


			@Override
			public void run() {
				boolean lockMethodSet = BlockWhatsapp.getInstance(SplashScreenActivity.this).isLockMethodSet();
				Intent intent;
				if (lockMethodSet) {
					intent = new Intent(SplashScreenActivity.this, MainActivity.class);
				} else {
					intent = new Intent(SplashScreenActivity.this, LockMethodActivity.class);
				}

				BlockWhatsapp.getInstance(SplashScreenActivity.this).loadApps();

				startActivity(intent);
			}
		}, SystemConfiguration.SPLASH_TIMEOUT);

	}

}
