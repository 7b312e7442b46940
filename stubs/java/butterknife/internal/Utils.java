// Stand-in for ButterKnife's internal Utils: view lookups of the generated bindings.
package butterknife.internal;

import android.view.View;

public final class Utils {

    public static View findRequiredView(View source, int id, String who) {
        View view = source.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("Required view with ID " + id + " for " + who + " was not found.");
        }
        return view;
    }

    public static <T> T castView(View view, int id, String who, Class<T> cls) {
        try {
            return cls.cast(view);
        } catch (ClassCastException e) {
            throw new IllegalStateException("View " + id + " for " + who + " is not a " + cls.getSimpleName() + ".", e);
        }
    }

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        return castView(findRequiredView(source, id, who), id, who, cls);
    }
}
