/*
 * Provides a shared list screen for apps: subclasses only supply loadApps, and this class builds a
 * new AppAdapter over the result each time the fragment resumes. Lock taps in a row go to the
 * BlockWhatsapp singleton's lockApp with the package and its new state.
 */
package com.lorvevio.locktelegram.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.adapters.AppAdapter;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.RunningAppInfo;

import java.util.List;

public abstract class ListAppsFragment extends SherlockListFragment {
	
	protected abstract List<RunningAppInfo> loadApps();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.list_apps_fragment, container, false);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume replaces the list with a fresh loadApps result.
		reloadApps();
	}

	public void reloadApps() {
		
		List<RunningAppInfo> apps = loadApps();
		AppAdapter adapter= new AppAdapter(getActivity(), R.layout.list_item_app, apps);
		
		adapter.setOnAppLockChangeListener(new AppAdapter.OnAppLockChangeListener() {
			
			@Override
			public void onLockChange(final String pkg, final boolean locked) {
				// Any exception from lockApp shows the not-installed message, and the row's button
				// keeps its toggled look.
				try{
					BlockWhatsapp.getInstance(getActivity()).lockApp(pkg, locked);
				}catch(Exception e){
					Toast.makeText(getActivity(), R.string.error_app_not_installed, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		setListAdapter(adapter);
	}
	
}
