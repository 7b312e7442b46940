// Stand-in for Play services' task type, named only by the leftover com.google.firebase.a.a_2.
package com.google.android.gms.d;

public class e<T> {
}
