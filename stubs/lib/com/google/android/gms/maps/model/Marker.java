/* Stand-in for the Google Maps SDK's Marker (map renderer stand-in, see README): a marker of the stand-in
   GoogleMap, which shows its info window when asked or tapped. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMapa;
    private final MarkerOptions mOpciones;

    /** Only the stand-in GoogleMap makes markers (addMarker). */
    public Marker(GoogleMap mapa, MarkerOptions opciones) {
        mMapa = mapa;
        mOpciones = opciones;
    }

    public LatLng getPosition() {
        return mOpciones.getPosition();
    }

    public String getTitle() {
        return mOpciones.getTitle();
    }

    public String getSnippet() {
        return mOpciones.getSnippet();
    }

    public void showInfoWindow() {
        mMapa.mostrarInfoWindow(this);
    }
}
