/*
 * Lists the lines of one transport mode, given as a fragment argument, and narrows them by
 * municipality, nucleus and scope. The filter values live in fields and are handed to
 * FiltradoLineasDialogFragment. New choices come back through onDialogPositiveClick, which reruns
 * filtrarLineas. filtrarLineas refills the mLineas list the adapter was built with, and list
 * clicks index that same list.
 */
package es.talnetor.movil.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import es.talnetor.movil.DetalleLineaActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.adapters.ListadoLineasAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.dialogs.FiltradoLineasDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Listado de las líneas de un modo de transporte ("bus", "metro" o "tren"), filtrable por
 * municipio, núcleo y ámbito; al pulsar una línea se abre su detalle.
 */
public class ListadoLineasFragment extends ListFragment
        implements FiltradoLineasDialogFragment.FiltradoLineasDialogListener {

    private static final String ARG_MODO = "modo";

    private String mModo;
    private final List<Linea> mLineas = new ArrayList<>();
    private ListadoLineasAdapter mAdapter;
    /**
     * Zero means no municipality or nucleus filter; together with AMBITO_TODOS these defaults show
     * every line of the mode.
     */
    private int mMunicipio = 0;
    private int mNucleo = 0;
    private int mAmbito = Linea.AMBITO_TODOS;

    public static ListadoLineasFragment newInstance(String modo) {
        ListadoLineasFragment fragment = new ListadoLineasFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODO, modo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires the arguments set by newInstance; the mode chooses which lines ApplicationData
        // returns and is also forwarded to the detail screen.
        mModo = getArguments().getString(ARG_MODO);
        // The adapter is created over the still-empty mLineas, and filtrarLineas fills that list
        // before setListAdapter.
        mAdapter = new ListadoLineasAdapter(getContext(), R.layout.listado_lineas_item, mLineas);
        filtrarLineas();
        setListAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_listado_lineas, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_filtrar) {
            // This fragment is the dialog's listener, and the current filter values are passed in
            // with it.
            FiltradoLineasDialogFragment.newInstance(this, mMunicipio, mNucleo, mAmbito)
                    .show(getParentFragmentManager(), "dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Integer municipioSeleccionado,
                                      Integer nucleoSeleccionado, Integer ambitoSeleccionado) {
        mMunicipio = municipioSeleccionado;
        mNucleo = nucleoSeleccionado;
        mAmbito = ambitoSeleccionado;
        filtrarLineas();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // position indexes mLineas, the filtered list, not the full list of lines for the mode.
        Linea linea = mLineas.get(position);
        Intent intent = new Intent(getActivity(), DetalleLineaActivity.class);
        intent.putExtra("modo", mModo);
        intent.putExtra("idlinea", linea.getId());
        startActivity(intent);
    }

    /**
     * Deja en la lista las líneas del modo que pasan por el municipio y el núcleo elegidos
     * (0 = todos) y son del ámbito elegido.
     */
    private void filtrarLineas() {
        mLineas.clear();
        for (Linea linea : ApplicationData.getInstance().getLineas(mModo)) {
            // Each filter passes when unset, meaning 0 or AMBITO_TODOS. A line whose municipality
            // or nucleus list is null fails any set filter of that kind. Example: with mMunicipio
            // 5, mNucleo 0 and AMBITO_URBANO, a line is kept only if getMunicipios contains 5 and
            // getUrbana is true.
            if ((mMunicipio == 0 || (linea.getMunicipios() != null && linea.getMunicipios().contains(mMunicipio)))
                    && (mNucleo == 0 || (linea.getNucleos() != null && linea.getNucleos().contains(mNucleo)))
                    && (mAmbito == Linea.AMBITO_TODOS
                        || (mAmbito == Linea.AMBITO_URBANO && linea.getUrbana())
                        || (mAmbito == Linea.AMBITO_INTERURBANO && !linea.getUrbana()))) {
                mLineas.add(linea);
            }
        }
        // Needed because mLineas was changed in place rather than replaced.
        mAdapter.notifyDataSetChanged();
    }
}
