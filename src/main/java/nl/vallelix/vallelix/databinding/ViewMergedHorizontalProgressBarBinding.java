/*
 * Binds an existing view that holds a horizontal progress bar. The root is kept as a plain View
 * with no cast, so a view of any type may serve as root.
 */
package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

public final class ViewMergedHorizontalProgressBarBinding implements ViewBinding {
    private final View rootView;

    public final ProgressBar horizontalProgressBar;

    private ViewMergedHorizontalProgressBarBinding(View rootView, ProgressBar horizontalProgressBar) {
        this.rootView = rootView;
        this.horizontalProgressBar = horizontalProgressBar;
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
    public static ViewMergedHorizontalProgressBarBinding bind(@NonNull View rootView) {
        // The bar may be the root itself or any descendant. If none has this id, a
        // NullPointerException names the id's resource, and there is no inflate method to create
        // the view.
        int id = R.id.horizontalProgressBar;
        ProgressBar horizontalProgressBar = rootView.findViewById(id);
        if (horizontalProgressBar == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: " + missingId);
        }

        return new ViewMergedHorizontalProgressBarBinding(rootView, horizontalProgressBar);
    }
}
