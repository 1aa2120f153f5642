/*
 * Wraps the activity_ajustes layout, whose root is a DrawerLayout, and exposes its fragment
 * container and side ListView as typed fields. Callers either inflate the layout through one of
 * the inflate methods, which both end in bind, or hand an already inflated root straight to bind.
 * bind resolves each required child once and throws if any is absent, so no field is null once a
 * binding exists.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

/**
 * A view binding for the activity_ajustes.xml layout.
 */
public final class ActivityAjustesBinding implements ViewBinding {
  /**
   * Same object as drawerLayout, because bind passes the root for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FragmentContainerView fragmentAjustes;

  @NonNull
  public final ListView leftDrawer;

  private ActivityAjustesBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull FragmentContainerView fragmentAjustes,
      @NonNull ListView leftDrawer) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.fragmentAjustes = fragmentAjustes;
    this.leftDrawer = leftDrawer;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAjustesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAjustesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout parameters. Attaching
    // is done by hand below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_ajustes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAjustesBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out of this block leaves id naming the
    // view that was missing. For example, with no left_drawer the message names left_drawer.
    missingId: {
      // The root itself is the drawer, so no lookup is needed. A root of any other type fails here
      // with a ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_ajustes;
      FragmentContainerView fragmentAjustes = ViewBindings.findChildViewById(rootView, id);
      if (fragmentAjustes == null) {
        break missingId;
      }

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      return new ActivityAjustesBinding((DrawerLayout) rootView, drawerLayout, fragmentAjustes,
          leftDrawer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
