// Stand-in for the Android support library: its ActionBar, under the code's obfuscated names.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home icon. */
    public void a() {
        this.bar.setDisplayShowHomeEnabled(true);
    }

    /** Turns the custom view off. */
    public void b() {
        this.bar.setDisplayShowCustomEnabled(false);
    }

    /** Home as up. */
    public void a(boolean enabled) {
        this.bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Shows the title. */
    public void b(boolean enabled) {
        this.bar.setDisplayShowTitleEnabled(enabled);
    }

    /** Home button enabled. */
    public void c(boolean enabled) {
        this.bar.setHomeButtonEnabled(enabled);
    }

    public void a(int titleId) {
        this.bar.setTitle(titleId);
    }
}
