// Stand-in for Dexter's PermissionGrantedResponse: the request that Android granted.
package com.karumi.dexter.listener;

public class PermissionGrantedResponse {

    private final PermissionRequest request;

    public PermissionGrantedResponse(PermissionRequest request) {
        this.request = request;
    }
}
