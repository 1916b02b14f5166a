package nl.vallelix.vallelix.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binds the divider_black_10 layout, which is a single plain View. Used for includes, so only
 * bind() exists.
 */
public final class DividerBlack10Binding implements ViewBinding {
    /**
     * The divider itself. There are no child views to bind.
     */
    private final View rootView;

    private DividerBlack10Binding(View rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static DividerBlack10Binding bind(@NonNull View rootView) {
        // The divider has no children, so the only check is that a view was given at all.
        if (rootView == null) {
            // Kept despite @NonNull, because the annotation does not stop a null at run time.
            throw new NullPointerException("rootView");
        }

        // Always succeeds for a non-null view.
        return new DividerBlack10Binding(rootView);
    }
}
