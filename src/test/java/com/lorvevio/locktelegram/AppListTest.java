/*
 * Robolectric tests of the All tab on the main screen. With five packages installed, the three
 * warned packages (Settings, Play Store, Package installer) come first and show a warning instead
 * of their package name. A row's lock button toggles both BlockWhatsapp's state and the
 * TableApkLocked rows, also after the row view is reused for another position. allAppsList stores
 * a PIN and clears auto-lock, so the main screen opens without the unlock window.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.TableApkLocked;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

/**
 * The All list on the main screen, its rows and their lock toggles.
 */
public class AppListTest extends AppTestCase {

	@Test
	public void rowsShowAppsWithSystemWarningsFirstAndToggleLocks() {
		install(NOTES, "Notes", false);
		install("com.example.clock", "Clock", true);
		install(BlockWhatsapp.SETTINGS_PACKAGE, "Settings", true);
		install(BlockWhatsapp.PLAY_STORE_PACKAGE, "Play Store", true);
		install(BlockWhatsapp.PKG_INSTALLER_PACKAGE, "Package installer", true);
		ListView list = allAppsList();
		ListAdapter adapter = list.getAdapter();
		BlockWhatsapp bw = BlockWhatsapp.getInstance(app);
		assertEquals(5, adapter.getCount());

		Set<String> warned = new HashSet<String>();
		// The warned rows are collected as a set, so this test does not fix their order among
		// themselves.
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(str(R.string.warning_block_this), text(row, R.id.lblInfo));
			warned.add(text(row, R.id.lblName));
		}
		assertEquals(3, warned.size());
		// Names carry the versionName that install sets, so Notes appears as "Notes 1.0".
		assertFalse(warned.contains("Notes 1.0"));

		View notes = adapter.getView(3, null, list);
		assertEquals("Notes 1.0", text(notes, R.id.lblName));
		// For an app without a warning, lblInfo shows its package name.
		assertEquals(NOTES, text(notes, R.id.lblInfo));

		notes.findViewById(R.id.btn_lock_app).performClick();
		assertTrue(bw.isAppLocked(NOTES));
		// The stored row carries the package name that getContentValues puts in.
		assertEquals(NOTES, TableApkLocked.getInstance(app).getApksLocked().get(0).getPackageName());
		notes.findViewById(R.id.btn_lock_app).performClick();
		assertFalse(bw.isAppLocked(NOTES));
		// Unlocking deletes the row instead of keeping it with a flag.
		assertTrue(TableApkLocked.getInstance(app).getApksLocked().isEmpty());
	}

	@Test
	public void recycledRowTogglesTheAppItShows() {
		install(NOTES, "Notes", false);
		install("com.example.clock", "Clock", false);
		ListView list = allAppsList();
		View row = list.getAdapter().getView(0, null, list);
		// Position 1, which is Notes here, is drawn into the view first built for position 0. This
		// checks that the click follows the app the row now shows.
		row = list.getAdapter().getView(1, row, list);
		assertEquals(NOTES, text(row, R.id.lblInfo));

		row.findViewById(R.id.btn_lock_app).performClick();
		assertTrue(BlockWhatsapp.getInstance(app).isAppLocked(NOTES));
		// Only the app the recycled row now shows gets locked; the app it first showed stays
		// unlocked.
		assertFalse(BlockWhatsapp.getInstance(app).isAppLocked("com.example.clock"));
	}

	/** The All list of an open main screen, with a PIN set and already entered. */
	private ListView allAppsList() {
		storePin("1234");
		// Without this, MainActivity.onResume would open the unlock window over the list.
		BlockWhatsapp.getInstance(app).setAutoLocked(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work queued on the main thread before the list is read.
		idle(0);
		return (ListView) main.findViewById(android.R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
