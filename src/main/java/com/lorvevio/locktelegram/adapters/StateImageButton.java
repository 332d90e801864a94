/*
 * An ImageButton that carries a locked flag for callers to flip, set and read. Callers redraw the
 * button themselves; the flag does not change its look.
 */
package com.lorvevio.locktelegram.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that holds whether its app is locked.
 */
public class StateImageButton extends ImageButton {

	private boolean locked;

	/**
	 * The only constructor, the one used when the button is inflated from layout XML.
	 */
	public StateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void toggleLockedStatus() {
		locked = !locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
