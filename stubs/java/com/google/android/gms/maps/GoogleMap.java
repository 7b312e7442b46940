// Stand-in for Google Maps' GoogleMap: keeps markers, camera and listeners, draws nothing; a marker's info window is
// the adapter's view shown inside the MapView, a tap on it is an info-window click.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final MapView mapView;
    final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker shownMarker;
    private View infoWindow;
    LatLng cameraTarget;
    float cameraZoom;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom != null) cameraZoom = update.zoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Marker.showInfoWindow(): the adapter's window (or its contents) for the marker, shown over the map. */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            // Contents are shown bare, unlike Google Maps, which wraps them in its default window
            // frame.
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or both methods giving null, nothing is shown, unlike Google Maps,
        // which draws its default window with the marker's title.
        if (view == null) return;
        if (view.getParent() != null) ((android.view.ViewGroup) view.getParent()).removeView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The view stays live inside the MapView, unlike Google Maps, which draws the window as a
        // still image.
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
