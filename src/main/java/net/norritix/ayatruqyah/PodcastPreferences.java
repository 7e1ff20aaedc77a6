/*
 * An activity that shows the podcast settings screen. It places a PodcastPreferencesFragment into
 * its content container and sets up a toolbar with an up arrow. It also exposes a static lookup
 * for the default playback mode stored in the default shared preferences.
 */
package net.norritix.ayatruqyah;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value has been chosen. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaybackSource name.
     */
    public static PlaybackSource getDefaultPlaybackSource(Context context) {
        PlaybackSource retval = PlaybackSource.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            retval = PlaybackSource.valueOf(
                    prefs.getString("DEFAULT_PLAY_MODE", PlaybackSource.STREAM.name()));
        }
        return retval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_preferences_layout);
        // replace() puts the fragment into the container instead of adding it, so the container
        // holds only one copy.
        this.getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity-stop hook of AdBannerHelper is called after the framework's onStop has
        // finished.
        net.norritix.ayatruqyah.AdBannerHelper.onActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow finishes this activity instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
