// Stand-in for Play services' ConnectionResult: the type a failed connection is reported with.
package com.google.android.gms.common;

public class ConnectionResult {
}
