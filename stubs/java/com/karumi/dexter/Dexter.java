// Stand-in for Dexter: check() reports a permission already granted at once; otherwise DexterActivity asks Android for it.
package com.karumi.dexter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class Dexter {

    /** The request DexterActivity is asking for (one at a time, as in the library). */
    static PermissionRequest pendingRequest;
    static PermissionListener pendingListener;

    private final Activity activity;
    private String permission;
    private PermissionListener listener;

    private Dexter(Activity activity) {
        this.activity = activity;
    }

    public static Dexter withActivity(Activity activity) {
        return new Dexter(activity);
    }

    public Dexter withPermission(String permission) {
        this.permission = permission;
        return this;
    }

    public Dexter withListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public void check() {
        PermissionRequest request = new PermissionRequest(permission);
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted(new PermissionGrantedResponse(request));
            return;
        }
        pendingRequest = request;
        pendingListener = listener;
        activity.startActivity(new Intent(activity, DexterActivity.class));
    }
}
