// Stand-in for the Android support library: AppCompatActivity over the framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return this.getFragmentManager();
    }

    public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
        this.setActionBar(toolbar);
    }

    /** The window's action bar, or null when there is none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = this.getActionBar();
        // A new wrapper per call; the library returns one object each time.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void supportInvalidateOptionsMenu() {
        this.invalidateOptionsMenu();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return this.onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
