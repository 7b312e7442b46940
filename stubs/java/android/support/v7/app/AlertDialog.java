// Stand-in for the support library's AlertDialog: the framework AlertDialog.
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
    }
}
