// Stand-in for the Android support library: its Preference, shown as a framework two-line list
// row (title and summary).
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    /** The XML attributes read, in the ascending id order obtainStyledAttributes needs. */
    static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    Preference(Context context, TypedArray attrs) {
        this.context = context;
        this.title = attrs.getText(1);
        this.key = attrs.getString(2);
        this.summary = attrs.getText(3);
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (this.summaryView != null) {
            this.summaryView.setText(summary);
        }
    }

    /** A row showing the title and summary; a click calls onClick. */
    View bind(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(
                android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(this.title);
        this.summaryView = row.findViewById(android.R.id.text2);
        this.summaryView.setText(this.summary);
        row.setOnClickListener(v -> this.onClick());
        return row;
    }

    void unbind() {
        this.summaryView = null;
    }

    void onClick() {
    }
}
