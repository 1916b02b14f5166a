/*
 * Collects the author header text, edited labels, avatar and timestamp views of a news author
 * header from an existing view tree. bind checks the five children by id in a fixed order and
 * throws on the first that is absent. It then casts the root and stores it in two fields, so
 * getRoot and newsAuthorHeaderContainerLinearLayout return the same LinearLayout.
 */
package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.vallelix.ui.view.imageView.AvatarImageView;

import nl.vallelix.candid.R;

public final class ViewChildNewsAuthorBinding implements ViewBinding {
    /**
     * Same object as newsAuthorHeaderContainerLinearLayout once built through bind.
     */
    private final LinearLayout rootView;

    public final TextView authorHeader;

    public final TextView isEditedDividerTextView;

    public final TextView isEditedTextView;

    public final AvatarImageView messageAvatarImageView;

    public final TextView messageTimestampTextView;

    /**
     * Never looked up by id; bind fills it with the root, so layout changes made here apply to the
     * whole header.
     */
    public final LinearLayout newsAuthorHeaderContainerLinearLayout;

    /**
     * Private, so bind is the only caller.
     */
    private ViewChildNewsAuthorBinding(LinearLayout rootView, TextView authorHeader,
            TextView isEditedDividerTextView, TextView isEditedTextView, AvatarImageView messageAvatarImageView,
            TextView messageTimestampTextView, LinearLayout newsAuthorHeaderContainerLinearLayout) {
        this.rootView = rootView;
        this.authorHeader = authorHeader;
        this.isEditedDividerTextView = isEditedDividerTextView;
        this.isEditedTextView = isEditedTextView;
        this.messageAvatarImageView = messageAvatarImageView;
        this.messageTimestampTextView = messageTimestampTextView;
        this.newsAuthorHeaderContainerLinearLayout = newsAuthorHeaderContainerLinearLayout;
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
    public static ViewChildNewsAuthorBinding bind(@NonNull View rootView) {
        // Tracks the id currently being looked up, so the throw after the block can report
        // whichever one was missing.
        int id;
        // Breaking out of this block skips the return and reaches the throw. The first absent view
        // stops the checks, so for a root lacking both isEditedTextView and
        // messageTimestampTextView, only isEditedTextView is reported.
        missingId: {
            // The resource id is the snake_case author_header while the field is authorHeader; an
            // error message shows the resource entry name, not the field name.
            id = R.id.author_header;
            TextView authorHeader = rootView.findViewById(id);
            if (authorHeader == null) {
                break missingId;
            }

            id = R.id.isEditedDividerTextView;
            TextView isEditedDividerTextView = rootView.findViewById(id);
            if (isEditedDividerTextView == null) {
                break missingId;
            }

            id = R.id.isEditedTextView;
            TextView isEditedTextView = rootView.findViewById(id);
            if (isEditedTextView == null) {
                break missingId;
            }

            id = R.id.messageAvatarImageView;
            AvatarImageView messageAvatarImageView = rootView.findViewById(id);
            if (messageAvatarImageView == null) {
                break missingId;
            }

            id = R.id.messageTimestampTextView;
            TextView messageTimestampTextView = rootView.findViewById(id);
            if (messageTimestampTextView == null) {
                break missingId;
            }

            // The root itself serves as the header container layout
            LinearLayout newsAuthorHeaderContainerLinearLayout = (LinearLayout) rootView;

            // The root fills two parameters, the root and the header container.
            return new ViewChildNewsAuthorBinding(newsAuthorHeaderContainerLinearLayout, authorHeader,
                    isEditedDividerTextView, isEditedTextView, messageAvatarImageView,
                    messageTimestampTextView, newsAuthorHeaderContainerLinearLayout);
        }
        // getResourceName gives the id's full resource name for the message; the exception type is
        // NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
