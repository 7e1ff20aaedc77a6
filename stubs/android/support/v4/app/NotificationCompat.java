// Stand-in for the Android support library: NotificationCompat.Builder over the framework
// Notification.Builder, with the setters the app uses.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat {

    private NotificationCompat() {
    }

    public static class Builder {

        private final Notification.Builder builder;

        /** The channel counts from API 26. */
        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            this.builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setCategory(String category) {
            this.builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            this.builder.setTicker(ticker);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            this.builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            this.builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            this.builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return this.builder.build();
        }
    }
}
