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
 * Job 4: the All list on the main screen, its rows and their lock toggles.
 */
public class AppListTest extends AppTestCase {

	@Test
	public void rowsShowAppsWithSystemWarningsFirstAndToggleLocks() {
		install(NOTES, "Notes", false);
		install("com.example.clock", "Clock", true);
		install(BlockWhatsapp.SETTINGS_PACKAGE, "Settings", true);
		install(BlockWhatsapp.PLAY_STORE_PACKAGE, "Play Store", true);
		install(BlockWhatsapp.PKG_INSTALLER_PACKAGE, "Package installer", true);
		storePin("1234");
		BlockWhatsapp bw = BlockWhatsapp.getInstance(app);
		bw.setAutoLocked(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(5, adapter.getCount());

		Set<String> warned = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(str(R.string.warning_block_this), text(row, R.id.lblInfo));
			warned.add(text(row, R.id.lblName));
		}
		assertEquals(3, warned.size());
		assertFalse(warned.contains("Notes 1.0"));

		View notes = adapter.getView(3, null, list);
		assertEquals("Notes 1.0", text(notes, R.id.lblName));
		assertEquals(NOTES, text(notes, R.id.lblInfo));

		notes.findViewById(R.id.btn_lock_app).performClick();
		assertTrue(bw.isAppLocked(NOTES));
		assertEquals(NOTES, TableApkLocked.getInstance(app).getApksLocked().get(0).getPackageName());
		notes.findViewById(R.id.btn_lock_app).performClick();
		assertFalse(bw.isAppLocked(NOTES));
		assertTrue(TableApkLocked.getInstance(app).getApksLocked().isEmpty());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
