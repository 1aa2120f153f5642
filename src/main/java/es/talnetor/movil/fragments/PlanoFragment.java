/*
 * Inflates the fragment_plano layout and nothing else; it keeps no state, and newInstance takes no
 * arguments.
 */
package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;

/**
 * Imagen del plano de la red de tren.
 */
public class PlanoFragment extends Fragment {

    public static PlanoFragment newInstance() {
        return new PlanoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plano, container, false);
    }
}
