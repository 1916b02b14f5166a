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
 * View binding for fragment_settings_about with a LinearLayout root; all five views below are
 * required.
 */
public final class FragmentSettingsAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The include of divider_black_10 above the new features row, shown and hidden with it.
   */
  @NonNull
  public final DividerBlack10Binding newFeaturesDivider;

  @NonNull
  public final TextView newFeaturesLabel;

  @NonNull
  public final TextView supportLabel;

  @NonNull
  public final LinearLayout versionLayout;

  @NonNull
  public final TextView versionNameLabel;

  private FragmentSettingsAboutBinding(@NonNull LinearLayout rootView,
      @NonNull DividerBlack10Binding newFeaturesDivider, @NonNull TextView newFeaturesLabel,
      @NonNull TextView supportLabel, @NonNull LinearLayout versionLayout,
      @NonNull TextView versionNameLabel) {
    this.rootView = rootView;
    this.newFeaturesDivider = newFeaturesDivider;
    this.newFeaturesLabel = newFeaturesLabel;
    this.supportLabel = supportLabel;
    this.versionLayout = versionLayout;
    this.versionNameLabel = versionNameLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false). The root's XML layout params are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind sees the layout root; parent must be non-null when attaching.
    View root = inflater.inflate(R.layout.fragment_settings_about, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks views in field order and reports the first absent one.
   */
  @NonNull
  public static FragmentSettingsAboutBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error.
    int id;
    // Each break leaves id on the first missing view, and later views are not checked.
    missingId: {
      // The include is found by its include id, then bound as its own layout.
      id = R.id.newFeaturesDivider;
      View newFeaturesDivider = rootView.findViewById(id);
      if (newFeaturesDivider == null) {
        break missingId;
      }
      // DividerBlack10Binding.bind only checks for null, which is ruled out above, so it cannot
      // fail here.
      DividerBlack10Binding binding_newFeaturesDivider = DividerBlack10Binding.bind(newFeaturesDivider);

      id = R.id.newFeaturesLabel;
      TextView newFeaturesLabel = rootView.findViewById(id);
      if (newFeaturesLabel == null) {
        break missingId;
      }

      id = R.id.supportLabel;
      TextView supportLabel = rootView.findViewById(id);
      if (supportLabel == null) {
        break missingId;
      }

      // versionLayout and versionNameLabel are separate lookups, and both must exist.
      id = R.id.versionLayout;
      LinearLayout versionLayout = rootView.findViewById(id);
      if (versionLayout == null) {
        break missingId;
      }

      id = R.id.versionNameLabel;
      TextView versionNameLabel = rootView.findViewById(id);
      if (versionNameLabel == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only after all lookups succeed.
      return new FragmentSettingsAboutBinding((LinearLayout) rootView, binding_newFeaturesDivider,
          newFeaturesLabel, supportLabel, versionLayout, versionNameLabel);
    }
    // Reached only through a break. getResourceName gives package:type/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
