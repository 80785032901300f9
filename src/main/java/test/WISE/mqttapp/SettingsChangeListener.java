/*
 * Reacts to edits on the settings screen by asking the activity to reconnect or resubscribe.
 * Changes to host, port, user name, password or the auth switch call sendConnect. A change to the
 * subscribe topic calls sendSubscribe. A value equal to the current one triggers nothing.
 */
package test.WISE.mqttapp;

import android.preference.Preference;

class SettingsChangeListener implements Preference.OnPreferenceChangeListener {
    final MainActivity.SettingsFragment fragment;

    SettingsChangeListener(MainActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each comparison uses the preference's current value, which Android has not yet replaced
        // when this listener runs, so only real edits count.
        int change = 0;
        if (preference == fragment.hostPref) {
            if (!fragment.hostPref.getText().equals(newValue.toString()))
                change = 1;
        } else if (preference == fragment.portPref) {
            if (!fragment.portPref.getText().equals(newValue.toString()))
                change = 1;
        } else if (preference == fragment.usernamePref) {
            if (!fragment.usernamePref.getText().equals(newValue.toString()))
                change = 1;
        } else if (preference == fragment.passwordPref) {
            if (!fragment.passwordPref.getText().equals(newValue.toString()))
                change = 1;
        } else if (preference == fragment.useAuthPref) {
            if (fragment.useAuthPref.isChecked() != Boolean.valueOf(newValue.toString()))
                change = 1;
        } else if (preference == fragment.subtopicPref) {
            if (!fragment.subtopicPref.getText().equals(newValue.toString()))
                change = 2;
        }
        if (change == 1)
            fragment.activity.sendConnect();
        else if (change == 2)
            fragment.activity.sendSubscribe();
        // Returning true lets Android store the new value in every case.
        return true;
    }
}
