/*
 * Settings screen built from an XML preference resource; the only click it handles is the
 * shortcut-add entry, which asks CreateShortCutActivity to create the one-key-clean shortcut.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;

import com.pelravik.androidmaster.filemanager.R;

/**
 * 默认的设置活动
 */
@SuppressWarnings("deprecation")
public final class PrefsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

    private EditText photoFolderEditText;
    private EditTextPreference photoFolderPreference;
    private SharedPreferences settings;

    /**
     * 第一次创建活动时被调用，加载设置项并注册点击监听器。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before super.onCreate adds content, and its drawable
        // can only be set once the feature exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.filemanager_prefs_activity_left);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.file_manager_prefs_activity);
        // The key must exist in the loaded XML, or findPreference returns null and this call
        // fails.
        findPreference("Prefs.Activity.Key.ShortCut.Add").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("Prefs.Activity.Key.ShortCut.Add".equals(preference.getKey())){
            CreateShortCutActivity.createOneKeyCleanShortCut(this);
        }
        // Returning false leaves the click unconsumed, so the default handling for the preference
        // still runs.
        return false;
    }
}
