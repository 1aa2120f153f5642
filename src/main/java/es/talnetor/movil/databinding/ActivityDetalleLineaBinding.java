/*
 * Wraps the activity_detalle_linea layout, a LinearLayout holding a Toolbar, a TabLayout and a
 * LockableViewPager. Both inflate overloads inflate the layout detached, optionally add it to the
 * given parent, then delegate to bind. bind looks up the three children in a fixed order and
 * builds the binding only when all are found. A missing child ends in a NullPointerException that
 * names the resource, and a root that is not a LinearLayout ends in a ClassCastException at
 * construction.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import es.talnetor.movil.R;
import es.talnetor.movil.utils.LockableViewPager;

/**
 * A view binding for the activity_detalle_linea.xml layout.
 */
public final class ActivityDetalleLineaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar detalleLineaToolbar;

  @NonNull
  public final TabLayout dlSlidingTabs;

  @NonNull
  public final LockableViewPager dlViewpager;

  private ActivityDetalleLineaBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar detalleLineaToolbar, @NonNull TabLayout dlSlidingTabs,
      @NonNull LockableViewPager dlViewpager) {
    this.rootView = rootView;
    this.detalleLineaToolbar = detalleLineaToolbar;
    this.dlSlidingTabs = dlSlidingTabs;
    this.dlViewpager = dlViewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetalleLineaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build layout parameters from the root element's layout
    // attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetalleLineaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_detalle_linea, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetalleLineaBinding bind(@NonNull View rootView) {
    int id;
    // The first child that cannot be found stops the search and later IDs are not checked, so each
    // failure reports only one missing name.
    missingId: {
      id = R.id.detalle_linea_toolbar;
      Toolbar detalleLineaToolbar = ViewBindings.findChildViewById(rootView, id);
      if (detalleLineaToolbar == null) {
        break missingId;
      }

      id = R.id.dl_sliding_tabs;
      TabLayout dlSlidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (dlSlidingTabs == null) {
        break missingId;
      }

      id = R.id.dl_viewpager;
      LockableViewPager dlViewpager = ViewBindings.findChildViewById(rootView, id);
      if (dlViewpager == null) {
        break missingId;
      }

      return new ActivityDetalleLineaBinding((LinearLayout) rootView, detalleLineaToolbar,
          dlSlidingTabs, dlViewpager);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
