/*
 * Wraps the celda_tabla_horarios layout, a LinearLayout with two TextViews found under
 * celda_tabla_horarios_alerta and celda_tabla_horarios_hora. inflate builds the tree detached,
 * optionally adds it to the parent, and passes its root to bind. bind resolves both children in
 * order and builds the binding only if both exist; otherwise it throws a NullPointerException
 * naming the missing ID.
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
 * A view binding for the celda_tabla_horarios.xml layout.
 */
public final class CeldaTablaHorariosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView celdaTablaHorariosAlerta;

  @NonNull
  public final TextView celdaTablaHorariosHora;

  private CeldaTablaHorariosBinding(@NonNull LinearLayout rootView,
      @NonNull TextView celdaTablaHorariosAlerta, @NonNull TextView celdaTablaHorariosHora) {
    this.rootView = rootView;
    this.celdaTablaHorariosAlerta = celdaTablaHorariosAlerta;
    this.celdaTablaHorariosHora = celdaTablaHorariosHora;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CeldaTablaHorariosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CeldaTablaHorariosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.celda_tabla_horarios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The view passed to bind is the layout root even when attached, because the inflater was told
    // not to attach.
    return bind(root);
  }

  @NonNull
  public static CeldaTablaHorariosBinding bind(@NonNull View rootView) {
    int id;
    // The alerta view is checked before hora, so if both are missing the exception names
    // celda_tabla_horarios_alerta.
    missingId: {
      id = R.id.celda_tabla_horarios_alerta;
      TextView celdaTablaHorariosAlerta = ViewBindings.findChildViewById(rootView, id);
      if (celdaTablaHorariosAlerta == null) {
        break missingId;
      }

      id = R.id.celda_tabla_horarios_hora;
      TextView celdaTablaHorariosHora = ViewBindings.findChildViewById(rootView, id);
      if (celdaTablaHorariosHora == null) {
        break missingId;
      }

      // The root is cast last, after both children are found, so a wrong root type shows up only
      // once both IDs resolve.
      return new CeldaTablaHorariosBinding((LinearLayout) rootView, celdaTablaHorariosAlerta,
          celdaTablaHorariosHora);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
