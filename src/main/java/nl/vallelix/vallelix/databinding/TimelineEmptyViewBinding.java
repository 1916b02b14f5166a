/*
 * Gives typed access to the title, description and image of an empty-timeline view that already
 * exists; bind checks the three children in turn and returns the holder only if all of them are
 * present.
 */
package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

public final class TimelineEmptyViewBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView emptyDescriptionTextView;

    public final TextView emptyTitleTextView;

    public final ImageView imageView;

    private TimelineEmptyViewBinding(LinearLayout rootView, TextView emptyDescriptionTextView,
            TextView emptyTitleTextView, ImageView imageView) {
        this.rootView = rootView;
        this.emptyDescriptionTextView = emptyDescriptionTextView;
        this.emptyTitleTextView = emptyTitleTextView;
        this.imageView = imageView;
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
    public static TimelineEmptyViewBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it names the first absent child, checked in the
        // order description, title, image.
        int id;
        // A miss breaks out of this labelled block to the throw below, and reaching the return
        // means all three lookups succeeded. If only imageView is missing, id is R.id.imageView
        // when the block exits.
        missingId: {
            id = R.id.emptyDescriptionTextView;
            TextView emptyDescriptionTextView = rootView.findViewById(id);
            if (emptyDescriptionTextView == null) {
                break missingId;
            }

            id = R.id.emptyTitleTextView;
            TextView emptyTitleTextView = rootView.findViewById(id);
            if (emptyTitleTextView == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = rootView.findViewById(id);
            if (imageView == null) {
                break missingId;
            }

            return new TimelineEmptyViewBinding((LinearLayout) rootView, emptyDescriptionTextView,
                    emptyTitleTextView, imageView);
        }
        // The exception message carries the resource name of the failing id, not its number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
