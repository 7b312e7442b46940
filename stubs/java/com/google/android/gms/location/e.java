// Stand-in for Play services' LocationServices under its short name: a = API, b = FusedLocationApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class e {

    public static final Api a = LocationServices.API;
    public static final FusedLocationProviderApi b = LocationServices.FusedLocationApi;
}
