/*
 * Drives MainActivity under Robolectric, with PIN 1234 stored before each test. It covers the lock
 * button for the messaging package, the tab of downloaded apps, the settings menu, and what
 * happens when the screen starts locked. Most tests build the screen through unlockedMain, which
 * first clears the auto-lock flag on the BlockWhatsapp instance.
 * ownLockAsksForPinAndCancelClosesMain leaves that flag as pinSet left it, so the screen asks for
 * its own PIN. Lock state is checked both through BlockWhatsapp and through the rows of
 * TableApkLocked.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorvevio.locktelegram.adapters.StateImageButton;
import com.lorvevio.locktelegram.fragments.ListDownloadedAppsFragment;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.TableApkLocked;
import com.lorvevio.locktelegram.preferences.PreferencesMain;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * The main screen.
 */
public class MainActivityTest extends AppTestCase {

	/**
	 * Model fetched in pinSet after the PIN is stored; the tests change and read lock state
	 * through it.
	 */
	private BlockWhatsapp bw;

	@Before
	public void pinSet() {
		storePin("1234");
		bw = BlockWhatsapp.getInstance(app);
	}

	/**
	 * Clearing the auto-lock flag before setup keeps MainActivity from starting the PIN screen on
	 * launch, so its views can be clicked at once; compare the last test, which skips this step.
	 */
	private MainActivity unlockedMain() {
		bw.setAutoLocked(false);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void telegramButtonLocksAndUnlocksTelegram() {
		// The third argument marks system apps; this one is a downloaded app. loadApps runs before
		// the screen is built, so the button can find the package.
		install(SystemConfiguration.WHATSAPP_PACKAGE, "Telegram", false);
		bw.loadApps();
		StateImageButton button = (StateImageButton) unlockedMain().findViewById(R.id.btn_lock_telegram);

		// Two clicks toggle the lock: the first adds one row to TableApkLocked, and the second
		// removes it, so the row count follows the lock state, 1 then 0.
		button.performClick();
		assertTrue(bw.isAppLocked(SystemConfiguration.WHATSAPP_PACKAGE));
		assertEquals(1, TableApkLocked.getInstance(app).getApksLocked().size());
		button.performClick();
		assertFalse(bw.isAppLocked(SystemConfiguration.WHATSAPP_PACKAGE));
		assertEquals(0, TableApkLocked.getInstance(app).getApksLocked().size());
	}

	@Test
	public void telegramButtonWithoutTelegramSaysNotInstalled() {
		// Nothing is installed here, so the click only shows the not-installed toast and the
		// button stays unlocked.
		StateImageButton button = (StateImageButton) unlockedMain().findViewById(R.id.btn_lock_telegram);
		button.performClick();
		assertEquals(str(R.string.error_app_not_installed), lastToast());
		assertFalse(button.isLocked());
	}

	@Test
	public void secondTabShowsDownloadedApps() {
		// One downloaded app and one system app; the tab at index 1 lists only the downloaded one,
		// so the adapter count must be 1.
		install(NOTES, "Notes", false);
		install("com.example.clock", "Clock", true);
		MainActivity main = unlockedMain();
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		// The checks come after idle, so any work the tab switch queued has run before the
		// fragment container and list are read.
		idle(0);

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof ListDownloadedAppsFragment);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void settingsMenuOpensPreferences() {
		MainActivity main = unlockedMain();
		// Menu item 1 is the settings entry; the intent it starts must name PreferencesMain.
		shadowOf(main).clickMenuItem(1);
		assertEquals(PreferencesMain.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void mainLaunchedAfterAnotherAppsPatternWasCancelledStaysOpen() {
		// A pattern lock is set, an unlock for NOTES is started, and it is cancelled with the
		// pattern screen's first action button; returnResult hands that result back to
		// PrePatternActivity.
		storePattern("001122");
		BlockWhatsapp.showUnlockWindow(app, NOTES, false);
		PrePatternActivity screen = Robolectric.buildActivity(PrePatternActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		LockPatternActivity patternScreen = drawPatterns(screen);
		clickPatternButton(patternScreen, 0, 0);
		returnResult(screen, patternScreen);

		// The app is then launched through the splash screen, which starts MainActivity after 1500
		// ms. That screen must stay open, so the earlier cancel for another package does not close
		// it.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		idle(1500);
		assertFalse(Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get().isFinishing());
	}

	@Test
	public void ownLockAsksForPinAndCancelClosesMain() {
		// Built without clearing the auto-lock flag, so on start MainActivity asks for the PIN and
		// names its own package as the app to unlock.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent unlock = nextStarted(controller.get());
		assertEquals(PinUnlockActivity.class.getName(), unlock.getComponent().getClassName());
		assertEquals(app.getPackageName(), unlock.getStringExtra(PrePatternActivity.PARAM_APP_PACKAGE));

		PinUnlockActivity pinScreen = Robolectric.buildActivity(PinUnlockActivity.class, unlock).setup().get();
		// Cancelling the PIN screen and then taking MainActivity through pause and resume makes it
		// finish, because the unlock was refused.
		pinScreen.findViewById(R.id.btn_pin_cancel).performClick();
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
	}
}
