/*
 * Wraps the fila_tabla_horarios layout, whose root is a TableRow, and exposes only that row
 * through getRoot. It holds no child views, so bind performs no id lookups.
 */
package es.talnetor.movil.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import es.talnetor.movil.R;

@SuppressWarnings("CanBeFinal")
public final class FilaTablaHorariosBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  private FilaTablaHorariosBinding(@NonNull TableRow rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static FilaTablaHorariosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static FilaTablaHorariosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated with parent for layout params, then added by addView only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fila_tabla_horarios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilaTablaHorariosBinding bind(@NonNull View rootView) {
    // With no children to look up, the only checks are this null test, which throws with the
    // message rootView, and the TableRow cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FilaTablaHorariosBinding((TableRow) rootView);
  }
}
