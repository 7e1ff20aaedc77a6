/*
 * A preference fragment that builds its screen from the podcast preferences XML and keeps list
 * preference summaries in sync with the selected entries. It registers as a listener on the
 * default shared preferences in onResume and unregisters in onPause, so summaries are only updated
 * while the fragment is visible.
 */
package net.norritix.ayatruqyah;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                            implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * The screen is inflated into the existing preference screen, and the result is installed by
     * writing the manager's fields directly. When the screen changes, the old screen is detached
     * and message 1 is posted if initialisation is done and no such message is already pending.
     * That message is how the fragment binds the new screen to its list.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The fragment's manager only exists after super.onCreate, so calling this method earlier
        // fails immediately.
        if (this.mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.mPreferenceManager.inflateFromResource(
                mStyledContext, R.xml.podcast_preferences, getPreferenceScreen());
        PreferenceManager preferenceManager = this.mPreferenceManager;
        boolean changed;
        if (preferenceScreen != preferenceManager.mPreferenceScreen) {
            if (preferenceManager.mPreferenceScreen != null) {
                preferenceManager.mPreferenceScreen.onDetached();
            }
            preferenceManager.mPreferenceScreen = preferenceScreen;
            changed = true;
        }
        else {
            changed = false;
        }
        if (changed && preferenceScreen != null) {
            this.mHavePrefs = true;
            if (this.mInitDone && !this.mHandler.hasMessages(1)) {
                this.mHandler.obtainMessage(1).sendToTarget();
            }
        }
        // The play-mode preference is looked up after the screen is installed, because
        // findPreference searches the installed screen.
        this.playModePreference =
                (ListPreference) this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (pref != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed on every resume, since the value could have changed while the
        // listener was unregistered.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Only ListPreference keys get a summary update, which shows the readable entry instead of the
     * stored value. Keys without a matching preference on this screen are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = this.findPreference(key);
        if (pref != null) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }
    }
}
