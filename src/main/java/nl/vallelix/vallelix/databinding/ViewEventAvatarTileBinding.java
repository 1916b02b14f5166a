package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallelix.ui.view.imageView.AvatarImageView;

import nl.vallelix.candid.R;

/**
 * Holds the views of an avatar tile for an event invitee. The root must be a FrameLayout.
 */
public final class ViewEventAvatarTileBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView extraCountText;

    public final AvatarImageView inviteeImage;

    private ViewEventAvatarTileBinding(FrameLayout rootView, TextView extraCountText, AvatarImageView inviteeImage) {
        this.rootView = rootView;
        this.extraCountText = extraCountText;
        this.inviteeImage = inviteeImage;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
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
    public static ViewEventAvatarTileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The view is inflated with attachToParent false so that bind() gets the tile root and not
        // the parent. A null parent combined with attachToParent true throws in addView.
        View root = inflater.inflate(R.layout.view_event_avatar_tile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the layout to a view in a view hierarchy
     *
     * @param rootView the view to bind the layout on
     */
    @NonNull
    public static ViewEventAvatarTileBinding bind(@NonNull View rootView) {
        // id records the lookup in progress, so a break reports the first view that was missing.
        int id;
        missingId: {
            // This uses the snake_case resource ID extra_count_text, which is mapped to the field
            // extraCountText.
            id = R.id.extra_count_text;
            TextView extraCountText = rootView.findViewById(id);
            if (extraCountText == null) {
                break missingId;
            }

            id = R.id.invitee_image;
            // The found view is assigned as AvatarImageView without a check. Any other class under
            // this ID throws ClassCastException.
            AvatarImageView inviteeImage = rootView.findViewById(id);
            if (inviteeImage == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the tile root is not a FrameLayout.
            return new ViewEventAvatarTileBinding((FrameLayout) rootView, extraCountText, inviteeImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
