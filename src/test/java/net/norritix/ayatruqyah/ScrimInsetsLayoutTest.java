/*
 * Checks that the three scrim-insets layouts paint their insetForeground colour over the
 * system-window inset bands and leave the middle clear. drawAll builds one of each from the same
 * attributes, lays each out at 100 by 100 pixels in its own FrameLayout, applies insets, and
 * renders the parent into a bitmap whose pixels the two tests sample.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing really fill the bitmap pixels that getPixel reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** The three layouts from the attributes, each given insets left 10, top 20, right 30, bottom 40. */
    private Bitmap[] drawAll(AttributeSet attrs) {
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(this.activity, attrs),
                new ScrimInsetsLinearLayout(this.activity, attrs),
                new ScrimInsetsRelativeLayout(this.activity, attrs)};
        Bitmap[] bitmaps = new Bitmap[layouts.length];
        for (int i = 0; i < layouts.length; i++) {
            // Each layout gets its own parent, measured and laid out at exactly 100 by 100 before
            // the insets are applied and the parent is drawn.
            FrameLayout parent = new FrameLayout(this.activity);
            parent.addView(layouts[i]);
            parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 100, 100);
            // The system hands the insets over through fitSystemWindows.
            layouts[i].dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
            // A new ARGB_8888 bitmap starts fully transparent, so any pixel the layout leaves
            // unpainted reads as 0.
            bitmaps[i] = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            parent.draw(new Canvas(bitmaps[i]));
        }
        return bitmaps;
    }

    @Test
    public void scrimCoversTheInsetBandsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        for (Bitmap bitmap : this.drawAll(attrs)) {
            assertEquals(Color.GREEN, bitmap.getPixel(50, 5));   // top
            assertEquals(Color.GREEN, bitmap.getPixel(50, 80));  // bottom
            assertEquals(Color.GREEN, bitmap.getPixel(5, 40));   // left
            assertEquals(Color.GREEN, bitmap.getPixel(85, 40));  // right
            // With left 10 and right 30 the clear middle spans x 10 to 70, and with top 20 and
            // bottom 40 it spans y 20 to 60, so (15, 25) and (65, 55) fall in no band.
            assertEquals(0, bitmap.getPixel(15, 25));            // inside
            assertEquals(0, bitmap.getPixel(65, 55));
        }
    }

    @Test
    public void withoutScrimNothingIsPainted() {
        for (Bitmap bitmap : this.drawAll(Robolectric.buildAttributeSet().build())) {
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 40));
        }
    }
}
