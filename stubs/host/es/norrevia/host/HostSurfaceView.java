// Stands in for the device's surface compositor: Robolectric's SurfaceView shadow that creates the view's surface when it is attached to a window, as a device does.
package es.norrevia.host;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/** Tells the holder's callbacks that the surface exists once the view is in a window. */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    @Implementation
    protected void onAttachedToWindow() {
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
