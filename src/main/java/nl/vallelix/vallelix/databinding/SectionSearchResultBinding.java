package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

/**
 * Holds the views of the section_search_result layout. The root must be a LinearLayout.
 */
public final class SectionSearchResultBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView searchSectionTextView;

    private SectionSearchResultBinding(LinearLayout rootView, TextView searchSectionTextView) {
        this.rootView = rootView;
        this.searchSectionTextView = searchSectionTextView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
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
    public static SectionSearchResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The view is inflated detached so that bind() always sees the layout root. If
        // attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.section_search_result, parent, false);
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
    public static SectionSearchResultBinding bind(@NonNull View rootView) {
        // A missing view is reported through its resource name, which makes the mismatch between
        // layout and binding easy to find.
        int id = R.id.searchSectionTextView;
        TextView searchSectionTextView = rootView.findViewById(id);
        if (searchSectionTextView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: " + missingId);
        }

        // The cast throws ClassCastException when the layout root is not a LinearLayout.
        return new SectionSearchResultBinding((LinearLayout) rootView, searchSectionTextView);
    }
}
