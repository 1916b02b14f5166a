/*
 * Binds an existing empty user-list view and keeps a typed reference to its description text; only
 * bind is offered, not inflate.
 */
package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

public final class UserListEmptyViewBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView emptyDescriptionTextView;

    private UserListEmptyViewBinding(LinearLayout rootView, TextView emptyDescriptionTextView) {
        this.rootView = rootView;
        this.emptyDescriptionTextView = emptyDescriptionTextView;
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
    public static UserListEmptyViewBinding bind(@NonNull View rootView) {
        // The root and its descendants are searched. If no view has this id, the id's resource
        // name is reported in a NullPointerException. Otherwise the root is cast to LinearLayout,
        // which throws ClassCastException for any other root type.
        int id = R.id.emptyDescriptionTextView;
        TextView emptyDescriptionTextView = rootView.findViewById(id);
        if (emptyDescriptionTextView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: " + missingId);
        }

        return new UserListEmptyViewBinding((LinearLayout) rootView, emptyDescriptionTextView);
    }
}
