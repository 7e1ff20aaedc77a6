package net.norritix.ayatruqyah;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's content view, installs its Toolbar as action bar
 * and finishes the screen on Home.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when Home leads up to a parent screen. */
    protected abstract boolean isParentReachable();

    /** The app's top-level screens, by simple class name. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Told the toolbar's colours; -1 stands for no colour. */
    protected abstract void onToolbarSwatchReady(int swatch, int lightSwatch);

    /** Hook for ads loaded after the screen shows; this build loads none by itself. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below can find the toolbar.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the theme's action bar, if it has one, so
            // getSupportActionBar below may be null.
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                // Up and the Home button go together: both are off on a top-level screen.
                boolean up = this.isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(up);
                actionBar.setHomeButtonEnabled(up);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        this.setTitle(titleId);
        // Sets both the window title and the action bar's title; the action bar is null when the
        // toolbar is off.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Finishes a menu the screen has inflated; it shows when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // When show is false this returns false, and so hides the menu, whatever the base class
        // answers.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home always finishes this screen, so the user returns to whatever lies under it in the
        // back stack, not to a named parent.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to: a top-level screen (one named in
     * getParentClassNamesArray) has none.
     */
    public static class NavigationHelper {
        /** The style names the navigation layout; top-level screens have no Up in any of them. */
        public boolean isParentReachable(Activity activity, String style) {
            // A screen outside this base class has no top-level list, so it gets no Up.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] topLevel = ((AndromoActivity) activity).getParentClassNamesArray();
            // With no list at all, every screen counts as having a parent.
            return topLevel == null
                    || !Arrays.asList(topLevel).contains(activity.getClass().getSimpleName());
        }
    }
}
