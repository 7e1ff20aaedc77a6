// Stand-in for the Android support library: its AlertDialog and builder, over the framework
// AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            this.dialog = new AlertDialog(context);
        }

        public Builder setMessage(CharSequence message) {
            this.dialog.setMessage(message);
            return this;
        }

        public Builder setTitle(int titleId) {
            this.dialog.setTitle(titleId);
            return this;
        }

        public Builder setView(View view) {
            this.dialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.dialog.setButton(BUTTON_POSITIVE, this.dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.dialog.setButton(BUTTON_NEGATIVE, this.dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * Returns the one dialog made in the constructor, so repeated calls give the same
         * instance; the library's create builds a new dialog on each call.
         */
        public AlertDialog create() {
            return this.dialog;
        }
    }
}
