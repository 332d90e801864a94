/*
 * Stand-in for the ad service's banner view (com.google.ads.AdView). Ads are not rebuilt here:
 * this is an empty view that a layout can hold, and loadAd does nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
