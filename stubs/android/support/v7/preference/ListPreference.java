// Stand-in for the Android support library: its ListPreference.
// A click offers the entries in a framework dialog; the pick is stored in the default shared
// preferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, TypedArray attrs) {
        super(context, attrs);
        this.entries = attrs.getTextArray(0);
        this.defaultValue = attrs.getString(4);
        this.entryValues = attrs.getTextArray(5);
    }

    private int index() {
        String value = PreferenceManager.getDefaultSharedPreferences(this.context)
                .getString(this.key, this.defaultValue);
        for (int i = 0; i < this.entryValues.length; i++) {
            if (this.entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value, null when none. */
    public CharSequence getEntry() {
        int index = this.index();
        return index < 0 ? null : this.entries[index];
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(this.context)
                .setTitle(this.title)
                .setSingleChoiceItems(this.entries, this.index(), (dialog, which) -> {
                    // The pick is written straight to shared preferences; the library first asks
                    // callChangeListener and stores through setValue.
                    PreferenceManager.getDefaultSharedPreferences(this.context).edit()
                            .putString(this.key, this.entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
