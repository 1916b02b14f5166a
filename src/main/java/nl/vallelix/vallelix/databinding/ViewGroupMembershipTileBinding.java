/*
 * Provides typed access to a group membership tile's type label, locked avatar image, action
 * button and description label. inflate creates the tile from its layout resource, adds it to
 * parent when asked, and passes it to bind. bind finds the four children by id and throws naming
 * the first one missing. Otherwise it casts the root to RelativeLayout and builds the holder.
 */
package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

public final class ViewGroupMembershipTileBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView groupTypeLabel;

    public final ImageView lockedAvatarImage;

    public final Button membershipActionButton;

    public final TextView membershipDescriptionLabel;

    private ViewGroupMembershipTileBinding(RelativeLayout rootView, TextView groupTypeLabel,
            ImageView lockedAvatarImage, Button membershipActionButton, TextView membershipDescriptionLabel) {
        this.rootView = rootView;
        this.groupTypeLabel = groupTypeLabel;
        this.lockedAvatarImage = lockedAvatarImage;
        this.membershipActionButton = membershipActionButton;
        this.membershipDescriptionLabel = membershipDescriptionLabel;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout using the provided inflater and parent
     *
     * @param inflater the layout inflater
     * @param parent the parent view group
     * @param attachToParent whether to attach to parent
     */
    @NonNull
    public static ViewGroupMembershipTileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is used here only for layout parameters; attachment is done by addView below,
        // and parent is read only when attachToParent is true.
        View root = inflater.inflate(R.layout.view_group_membership_tile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so if a child is missing the exception is thrown with the tile
        // already added to parent.
        return bind(root);
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static ViewGroupMembershipTileBinding bind(@NonNull View rootView) {
        int id;
        // Checks go in the order group_type_label, locked_avatar_image, membership_action_button,
        // membership_description_label. A break leaves id on the first miss, so a tile lacking
        // only its button reports membership_action_button.
        missingId: {
            id = R.id.group_type_label;
            TextView groupTypeLabel = rootView.findViewById(id);
            if (groupTypeLabel == null) {
                break missingId;
            }

            id = R.id.locked_avatar_image;
            ImageView lockedAvatarImage = rootView.findViewById(id);
            if (lockedAvatarImage == null) {
                break missingId;
            }

            id = R.id.membership_action_button;
            Button membershipActionButton = rootView.findViewById(id);
            if (membershipActionButton == null) {
                break missingId;
            }

            id = R.id.membership_description_label;
            TextView membershipDescriptionLabel = rootView.findViewById(id);
            if (membershipDescriptionLabel == null) {
                break missingId;
            }

            return new ViewGroupMembershipTileBinding((RelativeLayout) rootView, groupTypeLabel, lockedAvatarImage,
                    membershipActionButton, membershipDescriptionLabel);
        }
        // The message carries the resource name, not the raw integer id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
