// Stand-in for the Android support library: its AlertDialog (c) and builder (c.a_2), under the
// code's obfuscated names, over the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a_2 {

        private final c dialog;

        public a_2(Context context) {
            this.dialog = new c(context);
        }

        /** Message. */
        public a_2 b(CharSequence message) {
            this.dialog.setMessage(message);
            return this;
        }

        /** Title. */
        public a_2 a(int titleId) {
            this.dialog.setTitle(titleId);
            return this;
        }

        public a_2 a(View view) {
            this.dialog.setView(view);
            return this;
        }

        /** Positive button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            this.dialog.setButton(BUTTON_POSITIVE,
                    this.dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Negative button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            this.dialog.setButton(BUTTON_NEGATIVE,
                    this.dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            this.dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public Dialog c() {
            return this.dialog;
        }
    }
}
