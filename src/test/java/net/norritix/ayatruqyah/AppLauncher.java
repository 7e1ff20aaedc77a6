/*
 * start runs one full launch under Robolectric. It starts the podcast host, marks external storage
 * as mounted and registers AudioService and AudioCacheService with ServiceRunner under their START
 * actions. It then resolves the launcher activity from the manifest and builds it through setup.
 * Queued work is run until the list has rows and the playlist manager has stopped loading or
 * expanding. Finally the window is laid out at a fixed size, printed row by row and drawn to a
 * PNG.
 */
package net.norritix.ayatruqyah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would (README: `mvn -q test -Dtest=AppLauncher`): the stand-in podcast
 * host serves the feed, the services run, and the manifest's launcher activity opens. Prints the
 * toolbar title and each row, and draws the screen to target/podcast.png. Not part of the default
 * test run (its name is no test's name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        PodcastHost host = PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceRunner.bindable(AudioService.class, "net.norritix.ayatruqyah.audio.action.START");
        ServiceRunner.bindable(AudioCacheService.class, "net.norritix.ayatruqyah.AudioCache.action.START");
        // setPackage limits the query to this app's activities. get(0) throws if the manifest
        // declares no launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // The class name makes the intent explicit, so the built activity receives the same intent
        // a launcher would send.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class), main).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // All three conditions must hold together. An adapter with rows can still be mid-load or
        // mid-expansion, and its rows would then change after the screenshot.
        ServiceRunner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !Podcast37060_PlaylistManager.isLoadingOrExpanding(activity), 30000);
        // Draining the remaining queued work lets pending binds and status updates land before the
        // screen is read.
        ServiceRunner.runAll();
        View decor = activity.getWindow().getDecorView();
        // RecyclerView creates its row views only during layout. Without this measure and layout,
        // the loop below would find no children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getActionBar().getTitle());
        // Only rows that were laid out are printed, which means those that fit in the 800-pixel
        // height.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i)));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/podcast.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/podcast.png");
        host.stop();
    }

    /**
     * Collects the text of every TextView under the view, depth first, and joins the non-empty
     * texts with " | ". For example, a row with title "Ep 1" and an empty status gives "Ep 1". A
     * view that is neither a TextView nor a ViewGroup gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) {
                text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
