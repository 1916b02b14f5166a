package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binds the empty view of the group list. The layout has no views with IDs, so only the root is
 * held, and the root must be a LinearLayout.
 */
public final class GroupListEmptyViewBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Private, so instances only come from bind, which has already rejected a null root.
     */
    private GroupListEmptyViewBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static GroupListEmptyViewBinding bind(@NonNull View rootView) {
        // There are no child views to look up, so a null root is the only failure besides the cast.
        if (rootView == null) {
            // @NonNull is not enforced at runtime, so a null from a Java caller is reported here
            // with the parameter's name.
            throw new NullPointerException("rootView");
        }

        // The cast throws ClassCastException if the root is not a LinearLayout.
        return new GroupListEmptyViewBinding((LinearLayout) rootView);
    }
}
