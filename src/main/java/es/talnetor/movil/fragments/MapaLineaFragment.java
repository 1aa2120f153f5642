package es.talnetor.movil.fragments;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import es.talnetor.movil.adapters.ParadaInfoWindowAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.ParadaTermometro;
import es.talnetor.movil.listeners.DetalleLineaListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Mapa de la línea: un marcador por parada (título = id de la parada, que lee
 * ParadaInfoWindowAdapter), centrado en la primera parada del sentido actual.
 */
public class MapaLineaFragment extends MapaFragment {

    private GoogleMap mMapa;
    /**
     * Ids of stops that already have a marker, so reloading for the other direction adds no
     * duplicates.
     */
    private final Set<Integer> mParadasEnMapa = new HashSet<>();

    public static MapaLineaFragment newInstance() {
        return new MapaLineaFragment();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapa = googleMap;
        // A new map has no markers yet.
        mParadasEnMapa.clear();
        mMapa.setInfoWindowAdapter(new ParadaInfoWindowAdapter(getContext()));
        cargarDatos();
    }

    /**
     * Añade las paradas del sentido actual que aún no están en el mapa y centra el mapa en la
     * primera.
     */
    public void cargarDatos() {
        DetalleLineaListener host = (DetalleLineaListener) getActivity();
        // Called before the map is ready or after detach, it does nothing. onMapReady calls it
        // again. The host must implement DetalleLineaListener.
        if (mMapa == null || host == null) {
            return;
        }
        ApplicationData datos = ApplicationData.getInstance();
        LatLng primera = null;
        for (ParadaTermometro pt : datos.getTermometro(host.getLinea().getId()).getParadas(host.getSentido())) {
            Parada parada = datos.getParada(pt.getIdParada());
            // Stops not found or without a position get no marker and are not used for centring.
            if (parada != null && parada.tienePosicion()) {
                LatLng posicion = new LatLng(parada.getLatitud(), parada.getLongitud());
                // add returns false for a stop already shown.
                if (mParadasEnMapa.add(parada.getId())) {
                    mMapa.addMarker(new MarkerOptions().position(posicion).title(String.valueOf(parada.getId())));
                }
                // Centre on the first positioned stop in direction order, even if its marker was
                // already there.
                if (primera == null) {
                    primera = posicion;
                }
            }
        }
        // With no positioned stop the camera is left alone.
        if (primera != null) {
            mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(primera, 13));
        }
    }
}
