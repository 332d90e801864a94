package com.lorvevio.locktelegram.utilities;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Shows a toast for a given time instead of the two fixed toast durations: it is shown again
 * every second until the time is up.
 */
public class ToastExpander {

	private static final long SHOW_INTERVAL = 1000;

	public static void showFor(final Toast toast, long durationInMillis) {
		toast.setDuration(Toast.LENGTH_SHORT);
		new CountDownTimer(durationInMillis, SHOW_INTERVAL) {

			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
