// Stand-in for ButterKnife's DebouncingOnClickListener: one click per frame reaches doClick.
package butterknife.internal;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class DebouncingOnClickListener implements View.OnClickListener {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable ENABLE_AGAIN = () -> enabled = true;
    private static boolean enabled = true;

    @Override
    public final void onClick(View v) {
        // Clicks are enabled again by the next frame, or when that pending re-enable was dropped with the main
        // looper's queue (the host drops it between tests).
        if (!enabled && MAIN.hasCallbacks(ENABLE_AGAIN)) return;
        enabled = false;
        MAIN.post(ENABLE_AGAIN);
        doClick(v);
    }

    public abstract void doClick(View v);
}
