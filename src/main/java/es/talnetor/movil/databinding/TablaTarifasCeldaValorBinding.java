/*
 * Wraps the tabla_tarifas_celda_valor layout, whose root is a single TextView. inflate builds the
 * view and passes it to bind, which only casts the root and does no child lookup.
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

public final class TablaTarifasCeldaValorBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private TablaTarifasCeldaValorBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TablaTarifasCeldaValorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TablaTarifasCeldaValorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here, so parent only supplies layout params. The view is
    // added by hand below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.tabla_tarifas_celda_valor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TablaTarifasCeldaValorBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast requires the layout root to be a TextView; any other root type throws
    // ClassCastException here.
    return new TablaTarifasCeldaValorBinding((TextView) rootView);
  }
}
