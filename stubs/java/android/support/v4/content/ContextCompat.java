// Stand-in for the support library's ContextCompat: colours and permission checks on the framework's Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
