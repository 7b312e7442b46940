// Stand-in for Google Maps' UiSettings: the map draws nothing, so its gesture and control toggles change nothing.
package com.google.android.gms.maps;

public class UiSettings {

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }

    public void d(boolean enabled) {
    }

    public void e(boolean enabled) {
    }
}
