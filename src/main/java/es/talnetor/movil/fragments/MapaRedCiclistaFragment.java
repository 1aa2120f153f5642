package es.talnetor.movil.fragments;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import es.talnetor.movil.tasks.CargarRedCiclistaTask;

/**
 * Mapa de la red ciclista: las capas KML de la configuración las carga CargarRedCiclistaTask.
 */
public class MapaRedCiclistaFragment extends MapaFragment {

    public static MapaRedCiclistaFragment newInstance() {
        return new MapaRedCiclistaFragment();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Fixed starting view at zoom 11, shown while the task loads the layers.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.68, -4.46), 11));
        new CargarRedCiclistaTask(getContext(), googleMap).execute();
    }
}
