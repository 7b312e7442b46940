package com.google.firebase.a;

import com.google.android.gms.d.e;
import com.google.firebase.auth.n;

public interface a_2 {
    e<n> a(boolean refresh);
}
