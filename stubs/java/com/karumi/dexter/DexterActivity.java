// Stand-in for Dexter's DexterActivity: asks Android for the pending permission and reports granted or denied.
package com.karumi.dexter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Asks Android for the one request parked in Dexter's static fields, via the rationale token when
 * needed, then clears them, finishes and reports only the first grant result.
 */
public class DexterActivity extends Activity {

    private static final int REQUEST_CODE = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PermissionRequest request = Dexter.pendingRequest;
        if (shouldShowRequestPermissionRationale(request.getName())) {
            Dexter.pendingListener.onPermissionRationaleShouldBeShown(request, new PermissionToken() {
                @Override
                public void continuePermissionRequest() {
                    requestPermissions(new String[]{request.getName()}, REQUEST_CODE);
                }
            });
        } else {
            requestPermissions(new String[]{request.getName()}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = Dexter.pendingRequest;
        PermissionListener listener = Dexter.pendingListener;
        Dexter.pendingRequest = null;
        Dexter.pendingListener = null;
        finish();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted(new PermissionGrantedResponse(request));
        } else {
            listener.onPermissionDenied(new PermissionDeniedResponse(request));
        }
    }
}
