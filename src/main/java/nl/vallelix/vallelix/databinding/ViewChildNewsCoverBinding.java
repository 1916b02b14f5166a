/*
 * Wraps an existing cover view, giving typed access to its header image, header options button and
 * recipient label. bind looks each one up by id and returns the holder only when all three exist.
 */
package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

public final class ViewChildNewsCoverBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final ImageView headerImageView;

    public final AppCompatImageButton headerOptionsCompatImageButton;

    public final TextView recipientLabelTextView;

    private ViewChildNewsCoverBinding(RelativeLayout rootView, ImageView headerImageView,
            AppCompatImageButton headerOptionsCompatImageButton, TextView recipientLabelTextView) {
        this.rootView = rootView;
        this.headerImageView = headerImageView;
        this.headerOptionsCompatImageButton = headerOptionsCompatImageButton;
        this.recipientLabelTextView = recipientLabelTextView;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static ViewChildNewsCoverBinding bind(@NonNull View rootView) {
        // Holds the id last attempted, which names the missing view if the block below is left by
        // a break.
        int id;
        // Lookups run image, then button, then label, and the first null breaks out to the throw.
        // With the button absent, the error names the headerOptionsCompatImageButton resource and
        // the label is never looked up.
        missingId: {
            id = R.id.headerImageView;
            ImageView headerImageView = rootView.findViewById(id);
            if (headerImageView == null) {
                break missingId;
            }

            id = R.id.headerOptionsCompatImageButton;
            AppCompatImageButton headerOptionsCompatImageButton = rootView.findViewById(id);
            if (headerOptionsCompatImageButton == null) {
                break missingId;
            }

            id = R.id.recipientLabelTextView;
            TextView recipientLabelTextView = rootView.findViewById(id);
            if (recipientLabelTextView == null) {
                break missingId;
            }

            // The root cast runs only after all three children are found; a root that is not a
            // RelativeLayout then fails with ClassCastException.
            return new ViewChildNewsCoverBinding((RelativeLayout) rootView, headerImageView,
                    headerOptionsCompatImageButton, recipientLabelTextView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
