// Stand-in for Play services' Task (com.google.android.gms.tasks), named only by the leftover com.google.firebase.a.a_2.
package com.google.android.gms.tasks;

public class Task<T> {
}
