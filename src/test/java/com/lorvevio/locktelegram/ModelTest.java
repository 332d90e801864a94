/*
 * Checks BlockWhatsapp's lock rules and the TableApkLocked table directly, without any screen.
 * Each lock is a row in the table. A temporary unlock stores an unlock time in that row, and the
 * app counts as open until LIMIT milliseconds have passed. After that, isAppLocked resets the time
 * to 0, both on the object and in the database. storedUnlockTime reads the raw column through its
 * own DBHelper, so the tests see what was written rather than what is held in memory.
 */
package com.lorvevio.locktelegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.DBHelper;
import com.lorvevio.locktelegram.model.RunningAppInfo;
import com.lorvevio.locktelegram.model.TableApkLocked;

import org.junit.Test;

import java.util.List;

/**
 * The rules of BlockWhatsapp and of the locked-apps table that the screens and services rest on.
 */
public class ModelTest extends AppTestCase {

	/**
	 * One minute in milliseconds, the unlock window in force for these tests: an unlock 55000 ms
	 * old still counts, and one 60000 ms old has expired.
	 */
	private static final long LIMIT = 60000;

	/**
	 * Builds an unsaved entity with only the package and unlock time set; an unlock time of 0
	 * stands for locked with no temporary unlock.
	 */
	private static RunningAppInfo row(String pkg, long unlockTime) {
		RunningAppInfo app = new RunningAppInfo();
		app.setPackageName(pkg);
		app.setUnlockTime(unlockTime);
		return app;
	}

	/**
	 * Reads the unlock-time column of the first row straight from SQLite. Callers use it with
	 * exactly one row present, because on an empty table moveToFirst fails and getLong throws.
	 */
	private long storedUnlockTime() {
		DBHelper helper = new DBHelper(app);
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT " + TableApkLocked.FIELD_LOCK_TIME + " FROM " + TableApkLocked.TABLE_NAME, null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		cursor.close();
		helper.close();
		return result;
	}

	/**
	 * loadApps knows no such package, so lockApp must throw; any Exception type passes.
	 */
	@Test(expected = Exception.class)
	public void lockingAnUnknownPackageThrows() throws Exception {
		BlockWhatsapp bw = BlockWhatsapp.getInstance(app);
		bw.loadApps();
		bw.lockApp("com.example.missing", true);
	}

	@Test
	public void temporaryUnlockLastsTheUnlockTimeThenIsReset() throws Exception {
		install(NOTES, "Notes", false);
		BlockWhatsapp bw = BlockWhatsapp.getInstance(app);
		// Keeps the list entry itself, so its unlock time can be moved back instead of waiting a
		// minute.
		RunningAppInfo notes = bw.getInstalledApps().get(0);
		bw.lockApp(NOTES, true);
		assertTrue(bw.isAppLocked(NOTES));

		bw.unlockAppTemp(NOTES);
		assertFalse(bw.isAppLocked(NOTES));
		// The temporary unlock is written to the table as well, not only to the object.
		assertTrue(storedUnlockTime() > 0);
		// Traced with LIMIT 60000: an unlock time of now − 55000 is still inside the window, so
		// the app stays open. At now − 60000 it has expired, so isAppLocked relocks it and resets
		// the time to 0 on the object and in the row.
		notes.setUnlockTime(System.currentTimeMillis() - LIMIT + 5000);
		assertFalse(bw.isAppLocked(NOTES));
		notes.setUnlockTime(System.currentTimeMillis() - LIMIT);
		assertTrue(bw.isAppLocked(NOTES));
		assertEquals(0, notes.getUnlockTime());
		assertEquals(0, storedUnlockTime());
		// A package with no lock row is neither locked nor a candidate for locking.
		assertFalse(bw.isAppLocked("com.example.other"));
		assertFalse(bw.shouldLockPackage("com.example.other"));
	}

	@Test
	public void lockAfterUnlockSavesANewRowAlsoInAFreshProcess() throws Exception {
		// Unlocking and locking again must leave exactly one row, not two.
		BlockWhatsapp bw = lockNotes();
		bw.lockApp(NOTES, false);
		bw.lockApp(NOTES, true);
		assertEquals(1, TableApkLocked.getInstance(app).getApksLocked().size());

		// The same sequence after freshProcess, with the model fetched again and the apps
		// reloaded, must also end with exactly one row.
		freshProcess();
		bw = BlockWhatsapp.getInstance(app);
		bw.loadApps();
		bw.lockApp(NOTES, false);
		bw.lockApp(NOTES, true);
		assertEquals(1, TableApkLocked.getInstance(app).getApksLocked().size());
	}

	@Test
	public void lockingAgainWhileOpenCanBeUndone() throws Exception {
		BlockWhatsapp bw = lockNotes();
		// Locking during a temporary unlock relocks at once, and a later lockApp with false still
		// unlocks.
		bw.unlockAppTemp(NOTES);
		bw.lockApp(NOTES, true);
		assertTrue(bw.isAppLocked(NOTES));
		bw.lockApp(NOTES, false);
		assertFalse(bw.isAppLocked(NOTES));
	}

	@Test
	public void lockAllLocksOneListOnly() throws Exception {
		install(NOTES, "Notes", false);
		install("com.example.clock", "Clock", true);
		BlockWhatsapp bw = BlockWhatsapp.getInstance(app);
		bw.loadApps();
		// Clock was installed as a system app, so locking all downloaded apps leaves it open.
		bw.lockAllDownloadedApps(true);
		assertTrue(bw.isAppLocked(NOTES));
		assertFalse(bw.isAppLocked("com.example.clock"));
		// After locking system apps and unlocking downloaded ones, only the clock is locked, and
		// it has one row.
		bw.lockAllSystemApps(true);
		bw.lockAllDownloadedApps(false);
		assertFalse(bw.isAppLocked(NOTES));
		assertTrue(bw.isAppLocked("com.example.clock"));
		assertEquals(1, TableApkLocked.getInstance(app).getApksLocked().size());
	}

	@Test
	public void packageInfoOfInstalledAndMissingPackages() {
		install(NOTES, "Notes", false);
		// Name, version and package info come from the package record that install set up; a
		// missing package gives null instead of an exception.
		RunningAppInfo info = BlockWhatsapp.getInfoFromPackageName(app, NOTES);
		assertEquals("Notes", info.getName());
		assertEquals("1.0", info.getVersion());
		assertEquals(NOTES, info.getpInfo().packageName);
		assertNull(BlockWhatsapp.getInfoFromPackageName(app, "com.example.missing"));
	}

	@Test
	public void lockedRowsMapToLockedAppsWithExpiredUnlocksCleared() {
		TableApkLocked table = TableApkLocked.getInstance(app);
		long now = System.currentTimeMillis();
		// Three rows: one never unlocked, one unlocked 1 s ago (inside LIMIT) and one unlocked 61
		// s ago (outside LIMIT).
		table.saveInsert(row("a.locked", 0));
		table.saveInsert(row("b.open", now - 1000));
		table.saveInsert(row("c.expired", now - LIMIT - 1000));

		List<RunningAppInfo> locked = table.getApksLocked();
		// Rows come back in insertion order. The recent unlock keeps its time, while the expired
		// one comes back with time 0 and counts as locked. Ids come from the database, so they are
		// positive.
		assertEquals(3, locked.size());
		assertEquals("a.locked", locked.get(0).getPackageName());
		assertEquals(0, locked.get(0).getUnlockTime());
		assertEquals(now - 1000, locked.get(1).getUnlockTime());
		assertEquals(0, locked.get(2).getUnlockTime());
		assertTrue(locked.get(2).isLocked());
		assertTrue(locked.get(0).getId() > 0);
	}

	@Test
	public void saveInsertsThenUpdatesAndDeletesReportOneRow() {
		TableApkLocked table = TableApkLocked.getInstance(app);
		RunningAppInfo entity = row("a", 0);
		// The first save of an entity without an id inserts a row and writes the new id back to
		// the entity.
		assertTrue(table.save(entity));
		long id = entity.getId();
		assertTrue(id > 0);
		entity.setUnlockTime(5);
		// A second save updates the same row: the id is unchanged and the column now holds 5.
		assertTrue(table.save(entity));
		assertEquals(id, entity.getId());
		assertEquals(5, storedUnlockTime());
		// lockPackage reports whether a row with that id was changed; id + 1 matches no row.
		assertTrue(table.lockPackage(id, TableApkLocked.FIELD_LOCK_TIME, true));
		assertFalse(table.lockPackage(id + 1, TableApkLocked.FIELD_LOCK_TIME, true));

		// Only the first delete finds the row. After that, save on an entity whose row is gone
		// also reports false.
		assertTrue(table.delete(entity));
		assertFalse(table.delete(entity));
		assertFalse(table.save(entity));

		RunningAppInfo other = row("b", 0);
		// Unlike save, saveInsert leaves the entity's id at 0, so the id is read back from the
		// table.
		table.saveInsert(other);
		assertEquals(0, other.getId());
		long otherId = table.getApksLocked().get(0).getId();
		// Delete by id follows the same rule as delete by entity; deleteAllRows then empties the
		// table.
		assertFalse(table.delete(otherId + 1));
		assertTrue(table.delete(otherId));
		table.saveInsert(other);
		table.deleteAllRows();
		assertTrue(table.getApksLocked().isEmpty());
	}
}
