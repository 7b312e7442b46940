// Stand-in for a Firebase Authentication result type, named only by the leftover com.google.firebase.a.a_2.
package com.google.firebase.auth;

public class n {
}
