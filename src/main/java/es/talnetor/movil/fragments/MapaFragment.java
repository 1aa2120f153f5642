/*
 * Base for tabs that show a Google map. It inflates fragment_mapa, finds the embedded
 * SupportMapFragment by id and requests the map asynchronously with itself as the callback.
 * Subclasses only implement onMapReady.
 */
package es.talnetor.movil.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import es.talnetor.movil.R;

/**
 * Pestaña con un mapa: onMapReady recibe el mapa cuando está listo.
 */
public abstract class MapaFragment extends Fragment implements OnMapReadyCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mapa, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up in onViewCreated, after inflation has created the child map fragment declared
        // in the layout.
        SupportMapFragment mapa = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapa);
        mapa.getMapAsync(this);
    }
}
