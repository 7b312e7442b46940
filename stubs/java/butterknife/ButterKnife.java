// Stand-in for ButterKnife: bind(activity) builds the generated <Activity>_ViewBinding on the activity's views.
package butterknife;

import android.app.Activity;
import android.view.View;

public class ButterKnife {

    public static Unbinder bind(Activity target) {
        View source = target.getWindow().getDecorView();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Class<?> binding = Class.forName(c.getName() + "_ViewBinding", true, c.getClassLoader());
                return (Unbinder) binding.getConstructor(c, View.class).newInstance(target, source);
            } catch (ClassNotFoundException e) {
                // No binding for this class: try its superclass.
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create binding for " + c.getName(), e);
            }
        }
        return () -> { };
    }
}
