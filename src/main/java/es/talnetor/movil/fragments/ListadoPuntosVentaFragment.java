/*
 * Builds an expandable list of points of sale grouped under municipality names from
 * ApplicationData, and keeps every group expanded. Typing in the search box passes the text to the
 * adapter's filterData and expands the groups again. Tapping a child asks the host InfoActivity to
 * show that point on the map, so the host must be an InfoActivity for the cast in the click
 * handler.
 */
package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import es.talnetor.movil.InfoActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.adapters.ListadoPuntosDeVentaAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.PuntoDeVenta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listado de los puntos de venta agrupados por municipio, con un buscador por dirección; al pulsar
 * un punto se muestra en el mapa.
 */
public class ListadoPuntosVentaFragment extends Fragment {

    private ListadoPuntosDeVentaAdapter mAdapter;
    private ExpandableListView mListado;

    public static ListadoPuntosVentaFragment newInstance() {
        return new ListadoPuntosVentaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listado_puntos_venta, container, false);

        Map<String, List<PuntoDeVenta>> puntosDeVenta = ApplicationData.getInstance().getPuntosDeVenta();
        // Group names are copied into a new list from the map's key set, so group order follows
        // that map's iteration order.
        mAdapter = new ListadoPuntosDeVentaAdapter(getContext(), new ArrayList<>(puntosDeVenta.keySet()), puntosDeVenta);
        mListado = v.findViewById(R.id.pv_listado);
        mListado.setAdapter(mAdapter);
        // Groups of an ExpandableListView start collapsed, so each one is expanded explicitly.
        expandirGrupos();
        mListado.setOnChildClickListener((parent, view, grupo, hijo, id) -> {
            ((InfoActivity) getActivity()).mostrarPuntoDeVentaEnMapa(mAdapter.getPuntoDeVentaVisualizado(grupo, hijo));
            return true;
        });

        EditText buscador = v.findViewById(R.id.pv_buscador);
        buscador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mAdapter.filterData(s.toString());
                // Filtering can change the set of groups, so they are expanded again after every
                // change of text.
                expandirGrupos();
            }
        });
        return v;
    }

    private void expandirGrupos() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListado.expandGroup(i);
        }
    }
}
