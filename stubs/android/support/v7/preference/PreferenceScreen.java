// Stand-in for the Android support library: its PreferenceScreen.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen() {
    }

    /** Detaches the screen: its preferences stop updating the rows they were shown in. */
    public void onDetached() {
        for (Preference preference : this.preferences) {
            preference.unbind();
        }
    }

    /** The preference with the key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : this.preferences) {
            if (key != null && key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
