/*
 * Wraps the celda_bdp_horarios layout, whose root is a lone TextView, so the binding holds only
 * that root and bind does no ID lookups.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.talnetor.movil.R;

/**
 * A view binding for the celda_bdp_horarios.xml layout.
 */
public final class CeldaBdpHorariosBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private CeldaBdpHorariosBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CeldaBdpHorariosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CeldaBdpHorariosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.celda_bdp_horarios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CeldaBdpHorariosBinding bind(@NonNull View rootView) {
    // An explicit check is needed because there are no child lookups to fail first. A null root
    // gives a NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a TextView fails here with a ClassCastException.
    return new CeldaBdpHorariosBinding((TextView) rootView);
  }
}
