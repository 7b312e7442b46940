// Stand-in for Google Maps' OnMapReadyCallback under its short name: a(c) = onMapReady.
package com.google.android.gms.maps;

public interface e {
    void a(c map);
}
