/*
 * Checks the preferences screen under Robolectric: its toolbar serves as the action bar with a
 * title and home-as-up. The play-mode row shows the default entry as its summary until a value is
 * stored. Picking the second entry in the row's dialog stores "DOWNLOAD" under DEFAULT_PLAY_MODE
 * and updates the summary, and getDefaultPlaybackSource reads it back. Choosing home finishes the
 * activity.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void screenShowsStoresAndReadsThePlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs pending main-looper work so the preference list is built before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The toolbar is the action bar, titled and with home as up.
        ActionBar bar = activity.getActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.toolbar.getTitle());
        // The bit mask is non-zero only when home-as-up is among the display options.
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Nothing stored yet: the default entry is the summary and STREAM is read.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.contains("DEFAULT_PLAY_MODE"));
        assertEquals(PlaybackSource.STREAM, PodcastPreferences.getDefaultPlaybackSource(activity));
        // The preference list is the first child of the content view, and the play-mode row is its
        // first entry.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        View row = list.getChildAt(0);
        TextView summary = row.findViewById(android.R.id.text2);
        assertEquals("Stream", summary.getText().toString());

        // Picking the other entry stores it, the summary follows and the source is read back.
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the Download entry; idling afterwards lets the stored value reach the
        // summary.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOAD", prefs.getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download", summary.getText().toString());
        assertEquals(PlaybackSource.DOWNLOAD, PodcastPreferences.getDefaultPlaybackSource(activity));

        // Up (home) finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
