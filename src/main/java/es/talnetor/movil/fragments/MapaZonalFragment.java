/*
 * Inflates the fragment_mapa_zonal layout and nothing else; it keeps no state, and newInstance
 * takes no arguments.
 */
package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;

/**
 * Imagen del mapa de zonas tarifarias del autobús.
 */
public class MapaZonalFragment extends Fragment {

    public static MapaZonalFragment newInstance() {
        return new MapaZonalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mapa_zonal, container, false);
    }
}
