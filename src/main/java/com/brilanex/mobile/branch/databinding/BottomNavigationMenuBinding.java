/*
 * Wraps the bottom_navigation_menu layout. inflate builds the view tree and hands it to bind,
 * which casts the root to a ConstraintLayout, finds the navigation view by id and stores both in
 * fields. The root also serves as bottomNavContainer, so those two fields hold the same view.
 */
package com.brilanex.mobile.branch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brilanex.mobile.branch.R;

public final class BottomNavigationMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomNavContainer;

  @NonNull
  public final BottomNavigationView mcuNavView;

  private BottomNavigationMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomNavContainer, @NonNull BottomNavigationView mcuNavView) {
    this.rootView = rootView;
    this.bottomNavContainer = bottomNavContainer;
    this.mcuNavView = mcuNavView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomNavigationMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomNavigationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation. When attachToParent is true it is added
    // afterwards, so parent must then be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.bottom_navigation_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomNavigationMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A root of any type other than ConstraintLayout throws ClassCastException here, before the
      // child lookup.
      ConstraintLayout bottomNavContainer = (ConstraintLayout) rootView;

      id = R.id.mcu_nav_view;
      BottomNavigationView mcuNavView = ViewBindings.findChildViewById(rootView, id);
      if (mcuNavView == null) {
        // Leaving the block keeps id set, so the code after it can name the absent view in the
        // exception.
        break missingId;
      }

      return new BottomNavigationMenuBinding((ConstraintLayout) rootView, bottomNavContainer,
          mcuNavView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
