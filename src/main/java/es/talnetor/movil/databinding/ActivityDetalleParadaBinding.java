/*
 * Wraps the activity_detalle_parada layout, rooted at a CoordinatorLayout that holds an
 * AppBarLayout, a LinearLayout and a FragmentContainerView. inflate creates the view tree detached
 * and, if asked, adds it to the parent before calling bind. bind fetches each child by ID and
 * returns a binding only when all three exist. The binding only holds references, so the views and
 * their state live in the tree that getRoot returns.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import es.talnetor.movil.R;

/**
 * A view binding for the activity_detalle_parada.xml layout.
 */
public final class ActivityDetalleParadaBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout dpAppbar;

  @NonNull
  public final LinearLayout dpLista;

  @NonNull
  public final FragmentContainerView dpMapa;

  private ActivityDetalleParadaBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout dpAppbar, @NonNull LinearLayout dpLista,
      @NonNull FragmentContainerView dpMapa) {
    this.rootView = rootView;
    this.dpAppbar = dpAppbar;
    this.dpLista = dpLista;
    this.dpMapa = dpMapa;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetalleParadaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetalleParadaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_detalle_parada, parent, false);
    // The view is added here rather than by the inflater, so bind always receives the layout's own
    // root and not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetalleParadaBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so that the code after this block can report which of
    // dp_appbar, dp_lista or dp_mapa was absent.
    missingId: {
      id = R.id.dp_appbar;
      AppBarLayout dpAppbar = ViewBindings.findChildViewById(rootView, id);
      if (dpAppbar == null) {
        break missingId;
      }

      id = R.id.dp_lista;
      LinearLayout dpLista = ViewBindings.findChildViewById(rootView, id);
      if (dpLista == null) {
        break missingId;
      }

      id = R.id.dp_mapa;
      FragmentContainerView dpMapa = ViewBindings.findChildViewById(rootView, id);
      if (dpMapa == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a wrong root type surfaces as a
      // ClassCastException only when every ID resolves.
      return new ActivityDetalleParadaBinding((CoordinatorLayout) rootView, dpAppbar, dpLista,
          dpMapa);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
