/*
 * A LinearLayout that paints a drawable over the system-window inset strips on its four edges, on
 * top of its children. fitSystemWindows records the insets, enables drawing when a scrim drawable
 * exists, and schedules a redraw. draw() paints the children first and then the four strips.
 * Attaching and detaching set and clear the drawable's callback, so an animated drawable can
 * invalidate this view only while it is attached.
 */
package net.norritix.ayatruqyah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * This rectangle is reused for every strip on every frame to avoid allocating during draw.
     */
    private Rect tempRect = new Rect();

    private InsetsCallback callback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initAttributes(context, attributeSet, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The attributes are read from the ScrimInsetsFrameLayout styleable, so layouts set the
        // same insetForeground attribute on this view.
        TypedArray ta = context.obtainStyledAttributes(attributeSet,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (ta != null) {
            this.scrim = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            ta.recycle();
            // Drawing stays off until insets arrive. fitSystemWindows then turns it on only when a
            // scrim exists.
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // With width 720, height 1280 and insets top 48, bottom 96, left 0, right 0, the strips
        // are top 0,0–720,48, bottom 0,1184–720,1280, and zero-width left and right strips.
        if (this.insets != null && this.scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the strips pinned to the visible edges when
            // the content is scrolled.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // Top
            this.tempRect.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);

            // Bottom
            this.tempRect.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);

            // Left
            this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);

            // Right
            this.tempRect.set(width - this.insets.right, this.insets.top, width,
                    height - this.insets.bottom);
            this.scrim.setBounds(this.tempRect);
            this.scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // The rect is copied so later changes the caller makes to its own object do not move the
        // strips.
        this.insets = new Rect(rect);
        this.setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not applied further down the view tree.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.callback = callback;
    }

    public interface InsetsCallback {

    }
}
