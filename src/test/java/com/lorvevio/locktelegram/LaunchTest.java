/*
 * Launches the activity the manifest names as launcher, advances the main looper 1500 ms, and
 * returns the class of the activity it then started. Without a stored lock method this is
 * LockMethodActivity; with a PIN it is MainActivity. A second launch must not broadcast a second
 * shortcut-install intent.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher activity opens the first-run choice or the main screen.
 */
public class LaunchTest extends AppTestCase {

	static String launch(android.app.Application app) throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends android.app.Activity> cls = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(android.app.Activity.class);
		android.app.Activity splash = Robolectric.buildActivity(cls, launcher).setup().get();
		// Advancing the looper 1500 ms lets the launcher's delayed work run and start the next
		// screen.
		idle(1500);
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensLockMethodChoiceAndAddsShortcutOnce() throws Exception {
		assertEquals(LockMethodActivity.class.getName(), launch(app));
		// Launched again only to count the shortcut broadcasts, which must stay at one.
		launch(app);
		long shortcuts = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
		assertEquals(1, shortcuts);
	}

	@Test
	public void storedPinOpensMainScreen() throws Exception {
		storePin("1234");
		assertEquals(MainActivity.class.getName(), launch(app));
	}
}
