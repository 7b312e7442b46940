// Stand-in for Google Maps' MapView: onCreate, onResume, onPause, onDestroy, onLowMemory; the map is handed to its
// callback on the main looper (getMapAsync). It draws no map, only the info window of the marker shown; getMarkers()
// lists the markers for a run.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.hideInfoWindow();
    }

    public void onLowMemory() {
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(map.markers);
    }
}
