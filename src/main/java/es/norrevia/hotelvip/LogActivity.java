package es.norrevia.hotelvip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the stack trace another screen hands over in the "LOG" extra, one frame a line.
 */
public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder log = new StringBuilder();
        Object[] trace = (Object[]) getIntent().getSerializableExtra("LOG");
        if (trace != null) {
            for (Object element : trace) {
                log.append(element).append('\n');
            }
        }
        TextView text = new TextView(this);
        text.setText(log);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
