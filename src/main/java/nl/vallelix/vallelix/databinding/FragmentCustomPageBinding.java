package nl.vallelix.vallelix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import org.wordpress.aztec.AztecText;

import nl.vallelix.candid.R;

/**
 * View binding for fragment_custom_page: a NestedScrollView root holding the required page view.
 */
public final class FragmentCustomPageBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AztecText page;

  private FragmentCustomPageBinding(@NonNull NestedScrollView rootView, @NonNull AztecText page) {
    this.rootView = rootView;
    this.page = page;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false). The root's XML layout params are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind sees the layout root; parent must be non-null when attaching.
    View root = inflater.inflate(R.layout.fragment_custom_page, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomPageBinding bind(@NonNull View rootView) {
    // Only one view is required, so a single check replaces the labelled block.
    int id = R.id.page;
    AztecText page = rootView.findViewById(id);
    if (page == null) {
      // Names the missing id as package:type/name.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException if the root of the layout is not a NestedScrollView.
    return new FragmentCustomPageBinding((NestedScrollView) rootView, page);
  }
}
