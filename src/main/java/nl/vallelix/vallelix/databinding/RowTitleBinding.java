package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

/**
 * Holds the single titled view of the row_title layout. The root must be a FrameLayout.
 */
public final class RowTitleBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView titleTextView;

    private RowTitleBinding(FrameLayout rootView, TextView titleTextView) {
        this.rootView = rootView;
        this.titleTextView = titleTextView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout using the provided inflater and parent.
     *
     * @param inflater the layout inflater
     * @param parent the parent view group
     * @param attachToParent whether to attach to parent
     */
    @NonNull
    public static RowTitleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The view is inflated detached and then added by hand, so bind() receives the layout root
        // and not the parent. A null parent combined with attachToParent true throws.
        View root = inflater.inflate(R.layout.row_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the layout to a view in a view hierarchy.
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static RowTitleBinding bind(@NonNull View rootView) {
        // If the view is missing, this fails with a NullPointerException that names the ID, not
        // with a later silent null.
        int id = R.id.titleTextView;
        TextView titleTextView = rootView.findViewById(id);
        if (titleTextView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: " + missingId);
        }

        // The cast throws ClassCastException if the root of the layout is not a FrameLayout.
        return new RowTitleBinding((FrameLayout) rootView, titleTextView);
    }
}
