// Stand-in for the design library's Snackbar: a text and an action button laid over the bottom of the
// activity's content view.
package android.support.design.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;

    private final View anchor;
    private final LinearLayout bar;

    private Snackbar(View anchor, CharSequence text) {
        this.anchor = anchor;
        bar = new LinearLayout(anchor.getContext());
        bar.setBackgroundColor(Color.DKGRAY);
        TextView message = new TextView(anchor.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, view.getResources().getText(resId));
    }

    /** The action button: runs the listener, then takes the bar away. */
    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button action = new Button(anchor.getContext());
        action.setText(resId);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                ((ViewGroup) bar.getParent()).removeView(bar);
            }
        });
        bar.addView(action);
        return this;
    }

    /** Shows the bar over the bottom of the content view of the anchor's activity. */
    public void show() {
        Context context = anchor.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ViewGroup content = context instanceof Activity
                ? (ViewGroup) ((Activity) context).findViewById(android.R.id.content)
                : (ViewGroup) anchor.getRootView();
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
