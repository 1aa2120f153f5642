/*
 * Wraps the texto_comentarios_tarifas layout, whose root is itself the comment TextView. bind
 * therefore exposes the same object both as the root and as textoComentarioTarifas.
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

public final class TextoComentariosTarifasBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Always the same object as rootView, because bind builds both from the one root view.
   */
  @NonNull
  public final TextView textoComentarioTarifas;

  private TextoComentariosTarifasBinding(@NonNull TextView rootView,
      @NonNull TextView textoComentarioTarifas) {
    this.rootView = rootView;
    this.textoComentarioTarifas = textoComentarioTarifas;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextoComentariosTarifasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextoComentariosTarifasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added by hand, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.texto_comentarios_tarifas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextoComentariosTarifasBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No findViewById is done: the root is cast directly, so a root of any type other than
    // TextView throws ClassCastException.
    TextView textoComentarioTarifas = (TextView) rootView;

    return new TextoComentariosTarifasBinding((TextView) rootView, textoComentarioTarifas);
  }
}
