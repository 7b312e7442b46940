// Stand-in for Dexter's PermissionToken: lets a rationale go on to the permission request.
package com.karumi.dexter;

public interface PermissionToken {
    void continuePermissionRequest();
}
