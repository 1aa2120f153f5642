/*
 * Wraps the aviso_item layout, a LinearLayout with three TextViews, and builds one binding per
 * inflated or existing root. inflate(inflater, parent, false) lets a caller give the root its
 * parent's layout parameters without attaching it, which containers that add children themselves
 * require. bind then resolves the three TextViews by ID. A missing child throws a
 * NullPointerException naming the resource, and a root of another type throws a
 * ClassCastException.
 */
package es.talnetor.movil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

/**
 * A view binding for the aviso_item.xml layout.
 */
public final class AvisoItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avisoLineaFechaInicio;

  @NonNull
  public final TextView avisoLineaResumen;

  @NonNull
  public final TextView avisoLineaTitular;

  private AvisoItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView avisoLineaFechaInicio, @NonNull TextView avisoLineaResumen,
      @NonNull TextView avisoLineaTitular) {
    this.rootView = rootView;
    this.avisoLineaFechaInicio = avisoLineaFechaInicio;
    this.avisoLineaResumen = avisoLineaResumen;
    this.avisoLineaTitular = avisoLineaTitular;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AvisoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AvisoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed whatever attachToParent is, so the returned view is always the layout's
    // root, which bind needs.
    View root = inflater.inflate(R.layout.aviso_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AvisoItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order of lookups decides which ID is reported when several are missing, and
      // aviso_linea_fecha_inicio is checked first.
      id = R.id.aviso_linea_fecha_inicio;
      TextView avisoLineaFechaInicio = ViewBindings.findChildViewById(rootView, id);
      if (avisoLineaFechaInicio == null) {
        break missingId;
      }

      id = R.id.aviso_linea_resumen;
      TextView avisoLineaResumen = ViewBindings.findChildViewById(rootView, id);
      if (avisoLineaResumen == null) {
        break missingId;
      }

      id = R.id.aviso_linea_titular;
      TextView avisoLineaTitular = ViewBindings.findChildViewById(rootView, id);
      if (avisoLineaTitular == null) {
        break missingId;
      }

      return new AvisoItemBinding((LinearLayout) rootView, avisoLineaFechaInicio, avisoLineaResumen,
          avisoLineaTitular);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
