/*
 * Builds the settings screen from a preferences resource and wires up two history-clearing entries
 * and the SD card option. Each clearing entry asks for confirmation in a dialog; on Yes it clears
 * the matching data through SQLUtils and then sends a broadcast, ACTION_RELOAD_KEYWORDS after
 * search history and ACTION_RELOAD after the other history, so receivers elsewhere can reload. The
 * SD card checkbox is enabled only when the SECONDARY_STORAGE environment variable names a path
 * that exists and can be written.
 */
package com.selvedex.tubeplayer.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;

import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.sql.SQLUtils;

import java.io.File;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Action broadcast after the history is deleted, while ACTION_RELOAD_KEYWORDS is broadcast
     * after the search history is cleared.
     */
    public static final String ACTION_RELOAD = "com.tubeplayer.action.RELOAD";
    public static final String ACTION_RELOAD_KEYWORDS = "com.tubeplayer.action.RELOAD_KEYWORDS";
    private static final String tag = SettingsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The keys given to findPreference must match those in the preferences resource, since the
        // result is used without a null check.
        Preference clearSearchHistory = findPreference("clear_search_history");
        clearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(tag, "clear search history");
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                mBuilder.setMessage("Are you sure, you want to remove search history?");
                mBuilder.setTitle("Clear Search History");
                mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The broadcast goes out only after the clear call returns, and only when
                        // the user confirms.
                        SQLUtils.getInstance(getActivity()).clearSearchHistory();
                        Intent mIntent = new Intent();
                        mIntent.setAction(ACTION_RELOAD_KEYWORDS);
                        getActivity().sendBroadcast(mIntent);
                    }
                });
                mBuilder.setNegativeButton("No", null);
                mBuilder.create().show();

                // Returning false lets the preference's default click handling run too; the dialog
                // is shown either way.
                return false;
            }
        });

        Preference mDeleteHistory = findPreference("delete_history");
        mDeleteHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(tag, "Delete history");
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                mBuilder.setMessage("Are you sure, you want to delete history?");
                mBuilder.setTitle("Delete History");
                mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLUtils.getInstance(getActivity()).clearHistory();
                        Intent mIntent = new Intent();
                        mIntent.setAction(ACTION_RELOAD);
                        getActivity().sendBroadcast(mIntent);
                    }
                });
                mBuilder.setNegativeButton("No", null);
                mBuilder.create().show();

                return false;
            }
        });

        // The SD card option is only available when secondary storage exists and is writable
        String secondary_sd = System.getenv("SECONDARY_STORAGE");
        if (secondary_sd != null) {
            Log.i("SECONDARY_STORAGE", secondary_sd);
            File mFile = new File(secondary_sd);
            if (mFile.exists() && mFile.canWrite()) {
                // Enabling leaves the stored checked state as it was.
                findPreference("is_sdcard").setEnabled(true);
            } else {
                // The option is unchecked as well as disabled, so a saved checked value does not
                // stay on when the storage cannot be used.
                findPreference("is_sdcard").setEnabled(false);
                ((CheckBoxPreference) findPreference("is_sdcard")).setChecked(false);
            }
        } else {
            // No SECONDARY_STORAGE variable is treated like unusable storage: the option is
            // disabled and unchecked.
            findPreference("is_sdcard").setEnabled(false);
            ((CheckBoxPreference) findPreference("is_sdcard")).setChecked(false);
        }
    }

}
