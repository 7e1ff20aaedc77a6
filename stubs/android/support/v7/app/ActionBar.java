// Stand-in for the Android support library: its ActionBar, over the framework's.
package android.support.v7.app;

/**
 * Unlike the library's abstract ActionBar, this one is concrete and forwards each call to the
 * framework bar.
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        this.bar.setDisplayShowHomeEnabled(enabled);
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        this.bar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        this.bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        this.bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        this.bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(int titleId) {
        this.bar.setTitle(titleId);
    }
}
