// Stand-in for Google Maps' GoogleMap (real names; the short-named calls are those of c): InfoWindowAdapter
// (a = getInfoWindow, b = getInfoContents), b_2 = OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap extends c {

    public interface InfoWindowAdapter {
        View a(Marker marker);

        View b(Marker marker);
    }

    public interface b_2 {
        void a(Marker marker);
    }

    GoogleMap(MapView mapView) {
        super(mapView);
    }

    public Marker addMarker(MarkerOptions options) {
        return a(options);
    }
}
