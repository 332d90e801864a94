/*
 * Runs the main screen: a lock toggle for SystemConfiguration.WHATSAPP_PACKAGE, three action-bar
 * tabs that each swap a list fragment into fragment_container, and a settings menu entry. Two
 * BlockWhatsapp flags steer onResume: showMainActivity false closes the screen, and autoLocked
 * puts up the app's own unlock window. navigateAway marks a handover to one of the app's own
 * screens, so onStop sets autoLocked only when the user really leaves or the screen finishes. A
 * fresh start with the send_email extra offers the password by e-mail.
 */
package com.lorvevio.locktelegram;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvevio.locktelegram.adapters.StateImageButton;
import com.lorvevio.locktelegram.fragments.ListAllAppsFragment;
import com.lorvevio.locktelegram.fragments.ListDownloadedAppsFragment;
import com.lorvevio.locktelegram.fragments.ListSystemAppsFragment;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.preferences.PreferencesMain;
import com.lorvevio.locktelegram.preferences.SystemConfiguration;

/**
 * The main screen: the Telegram lock, the app lists in three tabs and the settings.
 */
public class MainActivity extends SherlockFragmentActivity {

	private static final int MENU_SETTINGS = 1;

	private StateImageButton btnLockTelegram;
	/**
	 * True while the screen hands over to settings or to the unlock window; onResume clears it on
	 * every return.
	 */
	private boolean navigateAway;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemConfiguration conf = SystemConfiguration.getInstance(this);
		conf.changeApplicationLanguage();
		setContentView(R.layout.activity_main);
		final BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		// A new main screen hides nothing; the flag closes only one that was already open
		bw.setShowMainActivity(true);

		btnLockTelegram = (StateImageButton) findViewById(R.id.btn_lock_telegram);
		btnLockTelegram.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button flips first so lockApp receives the wanted new state; if lockApp
				// throws, the flip is undone so the button and the stored lock stay in step.
				btnLockTelegram.toggleLockedStatus();
				try {
					bw.lockApp(SystemConfiguration.WHATSAPP_PACKAGE, btnLockTelegram.isLocked());
				} catch (Exception e) {
					btnLockTelegram.toggleLockedStatus();
					Toast.makeText(MainActivity.this, R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
				}
				// Redraws whatever state is left after the try, which is the old one again when
				// lockApp failed.
				showTelegramLockState();
			}
		});

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(bar, R.string.tab_all, ListAllAppsFragment.class);
		addTab(bar, R.string.tab_downloaded, ListDownloadedAppsFragment.class);
		addTab(bar, R.string.tab_system, ListSystemAppsFragment.class);

		// The null check keeps a re-created activity from offering the e-mail a second time.
		if (savedInstanceState == null && getIntent().getBooleanExtra("send_email", false)) {
			SystemConfiguration.sendEmail(this, getString(R.string.app_name), bw.getPassForEmailBody());
		}
	}

	private void addTab(ActionBar bar, int title, final Class<? extends Fragment> fragmentClass) {
		bar.addTab(bar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Every selection builds a new fragment instance, so a tab's list is rebuilt each
				// time the tab is chosen.
				ft.replace(R.id.fragment_container, Fragment.instantiate(MainActivity.this, fragmentClass.getName()));
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	private void showTelegramLockState() {
		// The background drawable is the only visible sign of the state; changing isLocked alone
		// changes nothing on screen.
		btnLockTelegram.setBackgroundResource(btnLockTelegram.isLocked() ? R.drawable.btn_lock_locked_red
				: R.drawable.btn_lock_unlocked);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.title_activity_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			// Set before starting settings so the onStop that follows does not mark the app as
			// auto-locked.
			navigateAway = true;
			startActivity(new Intent(this, PreferencesMain.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each return, so the next onStop counts as leaving unless a handover sets it
		// again.
		navigateAway = false;
		BlockWhatsapp bw = BlockWhatsapp.getInstance(this);
		// The app's own unlock screen was cancelled, or settings were left with home
		if (!bw.isShowMainActivity()) {
			// Reset at once so the next main screen opened is shown normally.
			bw.setShowMainActivity(true);
			finish();
		} else if (bw.isAutoLocked()) {
			// The unlock window is for this app's own package; the flag keeps the stop it causes
			// from counting as leaving.
			navigateAway = true;
			BlockWhatsapp.showUnlockWindow(this, getPackageName(), true);
		}
		// Reads the stored lock on every resume, so the button matches changes made while the
		// screen was hidden.
		btnLockTelegram.setLocked(bw.isAppLocked(SystemConfiguration.WHATSAPP_PACKAGE));
		showTelegramLockState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving by back or home, not for one of its own screens, asks for the PIN/pattern again
		if (isFinishing() || !navigateAway) {
			// Example: back finishes the screen, so isFinishing is true and the flag is set even
			// if navigateAway were still true.
			BlockWhatsapp.getInstance(this).setAutoLocked(true);
		}
	}
}
