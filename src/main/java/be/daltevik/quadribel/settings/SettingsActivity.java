/*
 * Shows the preference screen built from the preferences XML resource; the values are kept in the
 * default shared preferences.
 */
package be.daltevik.quadribel.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import be.daltevik.quadribel.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
