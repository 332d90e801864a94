/*
 * Feeds the shared app list screen with BlockWhatsapp's system-apps list, fetched again each time
 * the screen resumes.
 */
package com.lorvevio.locktelegram.fragments;

import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.RunningAppInfo;

import java.util.List;

public class ListSystemAppsFragment extends ListAppsFragment {

    @Override
    protected List<RunningAppInfo> loadApps() {
        return BlockWhatsapp.getInstance(getActivity()).getInstalledSystemApps();
    }
}
