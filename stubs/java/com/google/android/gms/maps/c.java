// Stand-in for Google Maps' GoogleMap under its short name (a() clear, a(MarkerOptions) addMarker, a(CameraUpdate)
// moveCamera, b() getUiSettings, a(GoogleMap.b_2) setOnInfoWindowClickListener): keeps markers, camera and listeners,
// draws nothing; a marker's info window is the adapter's view shown inside the MapView, a tap on it is an info-window click.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class c {

    final MapView mapView;
    final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private GoogleMap.b_2 infoWindowClickListener;
    private Marker shownMarker;
    private View infoWindow;
    LatLng cameraTarget;
    float cameraZoom;

    c(MapView mapView) {
        this.mapView = mapView;
    }

    public void a() {
        hideInfoWindow();
        markers.clear();
    }

    public Marker a(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void a(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom != null) cameraZoom = update.zoom;
    }

    public UiSettings b() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void a(GoogleMap.b_2 listener) {
        infoWindowClickListener = listener;
    }

    /** Marker.a(): the adapter's window (or its contents) for the marker, shown over the map. */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.a(marker);
            if (view == null) view = infoWindowAdapter.b(marker);
        }
        if (view == null) return;
        if (view.getParent() != null) ((android.view.ViewGroup) view.getParent()).removeView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.a(marker);
            }
        });
        mapView.addView(view);
        infoWindow = view;
        shownMarker = marker;
    }

    public void hideInfoWindow() {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
        shownMarker = null;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return shownMarker == marker;
    }
}
