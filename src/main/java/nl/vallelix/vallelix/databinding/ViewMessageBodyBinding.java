package nl.vallelix.vallelix.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import nl.vallelix.candid.R;

/**
 * Binds the view_message_body layout, a FrameLayout holding the body's TextView. Used for
 * includes, so only bind() exists.
 */
public final class ViewMessageBodyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView messageBodyText;

  /**
   * Private, so every instance comes from bind with a TextView that was found.
   */
  private ViewMessageBodyBinding(@NonNull FrameLayout rootView, @NonNull TextView messageBodyText) {
    this.rootView = rootView;
    this.messageBodyText = messageBodyText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Fails with the missing view's name when messageBodyText is absent; rootView must be the
   * FrameLayout root of this layout, or the cast throws ClassCastException.
   */
  @NonNull
  public static ViewMessageBodyBinding bind(@NonNull View rootView) {
    int id = R.id.messageBodyText;
    // findViewById searches rootView and all its descendants, so the TextView may sit at any depth
    // under the root.
    TextView messageBodyText = rootView.findViewById(id);
    if (messageBodyText == null) {
      // getResourceName turns the int ID into its "package:type/name" form, so the message names
      // the missing view.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new ViewMessageBodyBinding((FrameLayout) rootView, messageBodyText);
  }
}
