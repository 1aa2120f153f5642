/*
 * Holds the three Spinners of the dialog_filtro_lineas layout, whose root is a ScrollView. inflate
 * builds the tree and calls bind. bind finds the ambitos, municipios and nucleos spinners by id in
 * that order and returns a holder only when all three exist. The spinners are exposed as final
 * fields, and nothing here fills them or links them to each other.
 */
package es.talnetor.movil.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.talnetor.movil.R;

@SuppressWarnings("CanBeFinal")
public final class DialogFiltroLineasBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Spinner listaAmbitosFiltradoLineas;

  @NonNull
  public final Spinner listaMunicipiosFiltradoLineas;

  @NonNull
  public final Spinner listaNucleosFiltradoLineas;

  private DialogFiltroLineasBinding(@NonNull ScrollView rootView,
      @NonNull Spinner listaAmbitosFiltradoLineas,
      @NonNull Spinner listaMunicipiosFiltradoLineas, @NonNull Spinner listaNucleosFiltradoLineas) {
    this.rootView = rootView;
    this.listaAmbitosFiltradoLineas = listaAmbitosFiltradoLineas;
    this.listaMunicipiosFiltradoLineas = listaMunicipiosFiltradoLineas;
    this.listaNucleosFiltradoLineas = listaNucleosFiltradoLineas;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFiltroLineasBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching, so the root stands alone
    // without layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @SuppressLint("Recycle")
  @NonNull
  public static DialogFiltroLineasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_filtro_lineas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFiltroLineasBinding bind(@NonNull View rootView) {
    // Track the id being looked up so a missing view can be reported by its resource name.
    int id;
    // Missing spinners are reported one at a time. If the municipios spinner is absent, the block
    // exits with id set to lista_municipios_filtrado_lineas, and the nucleos lookup is skipped.
    missingId: {
      id = R.id.lista_ambitos_filtrado_lineas;
      Spinner listaAmbitosFiltradoLineas = ViewBindings.findChildViewById(rootView, id);
      if (listaAmbitosFiltradoLineas == null) {
        break missingId;
      }

      id = R.id.lista_municipios_filtrado_lineas;
      Spinner listaMunicipiosFiltradoLineas = ViewBindings.findChildViewById(rootView, id);
      if (listaMunicipiosFiltradoLineas == null) {
        break missingId;
      }

      id = R.id.lista_nucleos_filtrado_lineas;
      Spinner listaNucleosFiltradoLineas = ViewBindings.findChildViewById(rootView, id);
      if (listaNucleosFiltradoLineas == null) {
        break missingId;
      }

      // The root cast assumes a ScrollView and throws ClassCastException otherwise.
      return new DialogFiltroLineasBinding((ScrollView) rootView, listaAmbitosFiltradoLineas,
          listaMunicipiosFiltradoLineas, listaNucleosFiltradoLineas);
    }
    // Reaching this point means id names a spinner that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
