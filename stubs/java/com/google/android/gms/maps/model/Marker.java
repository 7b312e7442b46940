// Stand-in for Google Maps' Marker: tag, title, position, showInfoWindow, hideInfoWindow, isInfoWindowShown;
// performClick() is the user's tap on the marker, which (with no marker click listener) shows its info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

    private final GoogleMap map;
    private final MarkerOptions options;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) map.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void performClick() {
        showInfoWindow();
    }
}
