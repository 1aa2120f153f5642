/*
 * Places one marker per point of sale once the map is ready and starts the camera on the first
 * point placed. It keeps each point's marker so mostrarPuntoDeVenta can later zoom to it and open
 * its info window. Calls made before onMapReady find no marker and do nothing.
 */
package es.talnetor.movil.fragments;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.PuntoDeVenta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapa de la red de venta: un marcador por punto de venta, con la dirección y el municipio.
 */
public class MapaRedDeVentaFragment extends MapaFragment {

    private GoogleMap mMapa;
    /**
     * Keys are PuntoDeVenta objects, so lookups depend on that class's equality and hashing.
     */
    private final Map<PuntoDeVenta, Marker> mMarcadores = new HashMap<>();

    public static MapaRedDeVentaFragment newInstance() {
        return new MapaRedDeVentaFragment();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapa = googleMap;
        // Cleared because onMapReady can run again with a new map when the view is recreated,
        // leaving earlier markers stale.
        mMarcadores.clear();
        LatLng centro = null;
        for (Map.Entry<String, List<PuntoDeVenta>> municipio : ApplicationData.getInstance().getPuntosDeVenta().entrySet()) {
            for (PuntoDeVenta pv : municipio.getValue()) {
                LatLng posicion = new LatLng(pv.getLatitud(), pv.getLongitud());
                mMarcadores.put(pv, mMapa.addMarker(new MarkerOptions().position(posicion)
                        .title(pv.getDireccion()).snippet(municipio.getKey())));
                if (centro == null) {
                    centro = posicion;
                }
            }
        }
        if (centro != null) {
            // Zoom 12 on the first point; with no points at all the camera is left where it is.
            mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(centro, 12));
        }
    }

    /**
     * Centra el mapa en el punto de venta y abre su ventana de información.
     */
    public void mostrarPuntoDeVenta(PuntoDeVenta puntoDeVenta) {
        Marker marcador = mMarcadores.get(puntoDeVenta);
        if (marcador != null) {
            // Zoom 16 frames a single point much closer than the initial overview at 12.
            mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(marcador.getPosition(), 16));
            marcador.showInfoWindow();
        }
    }
}
