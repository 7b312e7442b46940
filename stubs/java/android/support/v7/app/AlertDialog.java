// Stand-in for the support library's AlertDialog: the framework AlertDialog; a list dialog is built by the framework's builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public AlertDialog create() {
            return new AlertDialog(context);
        }

        /** The list dialog's settings go to a framework builder, which builds the dialog in show(). */
        private android.app.AlertDialog.Builder list;

        private android.app.AlertDialog.Builder list() {
            if (list == null) list = new android.app.AlertDialog.Builder(context);
            return list;
        }

        public Builder setTitle(int titleId) {
            list().setTitle(titleId);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            list().setItems(items, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            list().setCancelable(cancelable);
            return this;
        }

        public android.app.AlertDialog show() {
            return list().show();
        }
    }
}
