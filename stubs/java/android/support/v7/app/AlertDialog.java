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
        private int titleId, messageId, positiveId;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** setTitle(int) */
        public Builder a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /** setMessage(int) */
        public Builder b(int messageId) {
            this.messageId = messageId;
            return this;
        }

        /** setOnDismissListener */
        public Builder a(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /** setPositiveButton(int, OnClickListener) */
        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            this.positiveId = textId;
            this.positiveListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (titleId != 0) dialog.setTitle(titleId);
            if (messageId != 0) dialog.setMessage(context.getText(messageId));
            if (positiveId != 0) dialog.setButton(BUTTON_POSITIVE, context.getText(positiveId), positiveListener);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        /** show() */
        public AlertDialog c() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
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
