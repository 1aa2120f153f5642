/*
 * Wraps the termometro_item layout: a LinearLayout root holding two TextViews, one for the line
 * icon and one for the line name. inflate builds the view and delegates to bind, which looks up
 * each child by id. If a child is missing, bind throws with the resource name of the first one it
 * could not find.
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

public final class TermometroItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView termometroLineaIcono;

  @NonNull
  public final TextView termometroLineaNombre;

  private TermometroItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView termometroLineaIcono, @NonNull TextView termometroLineaNombre) {
    this.rootView = rootView;
    this.termometroLineaIcono = termometroLineaIcono;
    this.termometroLineaNombre = termometroLineaNombre;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TermometroItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TermometroItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false so the inflater does not add the view itself; when attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.termometro_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TermometroItemBinding bind(@NonNull View rootView) {
    // Si falta alguna vista, se sale del bloque con el id de la que falta
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id that was
    // not found. The success path returns from inside the block and never reaches the throw.
    missingId: {
      // The icon is checked before the name, so when both are absent the error reports the icon.
      id = R.id.termometro_linea_icono;
      TextView termometroLineaIcono = ViewBindings.findChildViewById(rootView, id);
      if (termometroLineaIcono == null) {
        break missingId;
      }

      id = R.id.termometro_linea_nombre;
      TextView termometroLineaNombre = ViewBindings.findChildViewById(rootView, id);
      if (termometroLineaNombre == null) {
        break missingId;
      }

      return new TermometroItemBinding((LinearLayout) rootView, termometroLineaIcono,
          termometroLineaNombre);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
