// Stand-in for Google Maps' MarkerOptions under its short name: a(LatLng) = position, a(String) = title, a() = getPosition.
package com.google.android.gms.maps.model;

public class d extends MarkerOptions {

    public d a(LatLng latLng) {
        position(latLng);
        return this;
    }

    @Override
    public d a(String title) {
        super.a(title);
        return this;
    }

    public LatLng a() {
        return getPosition();
    }
}
