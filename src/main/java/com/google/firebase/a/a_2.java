/*
 * Declares one method, taking a refresh flag and returning a Task of n.
 */
package com.google.firebase.a;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.n;

public interface a_2 {
    Task<n> a(boolean refresh);
}
