// Stand-in for the support library's AlertDialog: the framework AlertDialog (Builder: title, message, dismiss
// listener, positive button, show); a list dialog is built by the framework's builder.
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

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveId = textId;
            this.positiveListener = listener;
            return this;
        }

        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private boolean cancelable = true;

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (titleId != 0) dialog.setTitle(titleId);
            if (messageId != 0) dialog.setMessage(context.getText(messageId));
            if (positiveId != 0) dialog.setButton(BUTTON_POSITIVE, context.getText(positiveId), positiveListener);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /** A list dialog is built by the framework's builder, which alone lays out items. */
        public android.app.AlertDialog show() {
            if (items == null) {
                AlertDialog dialog = create();
                dialog.show();
                return dialog;
            }
            android.app.AlertDialog.Builder list = new android.app.AlertDialog.Builder(context)
                    .setItems(items, itemsListener).setCancelable(cancelable).setOnDismissListener(dismissListener);
            if (titleId != 0) list.setTitle(titleId);
            if (positiveId != 0) list.setPositiveButton(positiveId, positiveListener);
            return list.show();
        }
    }
}
