/*
 * Holds what the app lists show about one installed package (name, version, icon and PackageInfo),
 * together with its lock state. When the object is saved as a TableApkLocked row, getContentValues
 * turns only the package name and unlockTime into columns. The name, icon, version, locked flag
 * and PackageInfo stay in memory only, so a row read back carries none of them.
 */
package com.lorvevio.locktelegram.model;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

/**
 * An installed app as the lists show it, and a row of TableApkLocked while it is locked.
 */
public class RunningAppInfo extends BaseEntity {

	private String name;
	private String version;
	private Drawable icon;
	private String packageName;
	/**
	 * In memory only; the stored row has no locked column.
	 */
	private boolean locked;
	/**
	 * Start of a temporary unlock in milliseconds; 0 means locked.
	 */
	private long unlockTime;
	private PackageInfo pInfo;

	public RunningAppInfo() {
	}

	public RunningAppInfo(String name, String version, Drawable icon, String packageName) {
		this.name = name;
		this.version = version;
		this.icon = icon;
		this.packageName = packageName;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(TableApkLocked.FIELD_PACKAGE, packageName);
		// The lock-time column receives unlockTime, so 0 is written for an app that is locked and
		// not temporarily opened.
		values.put(TableApkLocked.FIELD_LOCK_TIME, unlockTime);
		return values;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public long getUnlockTime() {
		return unlockTime;
	}

	public void setUnlockTime(long unlockTime) {
		this.unlockTime = unlockTime;
	}

	public PackageInfo getpInfo() {
		return pInfo;
	}

	public void setpInfo(PackageInfo pInfo) {
		this.pInfo = pInfo;
	}
}
