// Stand-in for Firebase's signed-in user, under its short name: a() is the user id.
package com.google.firebase.auth;

public class l {

    private final String uid;

    l(String uid) {
        this.uid = uid;
    }

    /** getUid */
    public String a() {
        return uid;
    }
}
