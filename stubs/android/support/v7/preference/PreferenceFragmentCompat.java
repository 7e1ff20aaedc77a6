// Stand-in for the Android support library: its PreferenceFragmentCompat, under the code's
// obfuscated names, over the framework Fragment. The preferences are shown as rows in a list.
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

    protected PreferenceManager a;
    /** Has preferences to show. */
    protected boolean b;
    /** The view is ready. */
    protected boolean c;
    /** The context preferences inflate with. */
    protected Context d_3;
    /** Message 1 binds the screen into the view. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PreferenceFragmentCompat.this.bindPreferences();
            }
        }
    };
    private LinearLayout list;

    /** Creates the preferences; called from onCreate once a and d_3 are set. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.d_3 = this.getActivity();
        this.a = new PreferenceManager();
        this.a();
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
        if (this.b) {
            this.bindPreferences();
        }
        this.c = true;
    }

    @Override
    public void onDestroyView() {
        this.e.removeMessages(1);
        this.c = false;
        this.list = null;
        super.onDestroyView();
    }

    public PreferenceScreen b() {
        return this.a.c;
    }

    /** The preference with the key, or null. */
    public Preference a(CharSequence key) {
        return this.a.c == null ? null : this.a.c.c(key);
    }

    private void bindPreferences() {
        if (this.list != null && this.a.c != null) {
            this.list.removeAllViews();
            for (Preference preference : this.a.c.preferences) {
                this.list.addView(preference.bind(this.list));
            }
        }
    }
}
