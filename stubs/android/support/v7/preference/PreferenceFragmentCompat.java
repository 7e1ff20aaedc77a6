// Stand-in for the Android support library: its PreferenceFragmentCompat, over the framework
// Fragment. The preferences are shown as rows in a list.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {

    protected PreferenceManager mPreferenceManager;
    /** Has preferences to show. */
    protected boolean mHavePrefs;
    /** The view is ready. */
    protected boolean mInitDone;
    /** The context preferences inflate with. */
    protected Context mStyledContext;
    /** Message 1 binds the screen into the view. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PreferenceFragmentCompat.this.bindPreferences();
            }
        }
    };
    private LinearLayout list;

    /** Creates the preferences; called from onCreate once the manager and context are set. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself; the library wraps it in the preferenceTheme theme and throws
        // without one.
        this.mStyledContext = this.getActivity();
        this.mPreferenceManager = new PreferenceManager();
        this.onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        this.list = new LinearLayout(inflater.getContext());
        this.list.setOrientation(LinearLayout.VERTICAL);
        return this.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.mHavePrefs) {
            this.bindPreferences();
        }
        this.mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        this.mHandler.removeMessages(1);
        // The library also detaches the screen here; this one leaves that to onDetached.
        this.mInitDone = false;
        this.list = null;
        super.onDestroyView();
    }

    public PreferenceScreen getPreferenceScreen() {
        return this.mPreferenceManager.mPreferenceScreen;
    }

    /** The preference with the key, or null. */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = this.getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = this.getPreferenceScreen();
        if (this.list != null && screen != null) {
            this.list.removeAllViews();
            for (Preference preference : screen.preferences) {
                this.list.addView(preference.bind(this.list));
            }
        }
    }
}
