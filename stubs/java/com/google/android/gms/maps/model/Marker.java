// Stand-in for Google Maps' Marker: d() = getTag, a() = showInfoWindow, b() = hideInfoWindow, c() = isInfoWindowShown;
// performClick() is the user's tap on the marker, which (with no marker click listener) shows its info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c;

public class Marker {

    private final c map;
    private final MarkerOptions options;
    private Object tag;

    public Marker(c map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object d() {
        return tag;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void a() {
        map.showInfoWindow(this);
    }

    public void b() {
        if (c()) map.hideInfoWindow();
    }

    public boolean c() {
        return map.isInfoWindowShown(this);
    }

    public void performClick() {
        a();
    }
}
