// Stand-in for Play services' ConnectionResult under its short name.
package com.google.android.gms.common;

public class a_2 {
}
