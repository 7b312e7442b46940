/*
 * Supplies a current Location; setLocationProvider passes it to DiscoveryManager as scan settings.
 */
package com.sydavo.ble;

import android.location.Location;

public interface LocationProvider {

    Location getLocation();
}
