package com.lorvevio.locktelegram.utilities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Performs a haptic feedback when a view is touched, and leaves the event to the view so that
 * its click still happens.
 */
public class HapticTouchListener implements View.OnTouchListener {

	private final int feedbackType;

	public HapticTouchListener(int feedbackType) {
		this.feedbackType = feedbackType;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.performHapticFeedback(feedbackType);
		}
		return false;
	}
}
