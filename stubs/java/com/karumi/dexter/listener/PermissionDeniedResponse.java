// Stand-in for Dexter's PermissionDeniedResponse: the request that Android denied.
package com.karumi.dexter.listener;

public class PermissionDeniedResponse {

    private final PermissionRequest request;

    public PermissionDeniedResponse(PermissionRequest request) {
        this.request = request;
    }
}
