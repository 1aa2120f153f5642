/* Stand-in for the Google Maps SDK's Polyline (map renderer stand-in, see README): a line of the stand-in
   GoogleMap. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final List<LatLng> mPuntos;

    /** Only the stand-in GoogleMap makes lines (addPolyline). */
    public Polyline(PolylineOptions opciones) {
        mPuntos = opciones.getPoints();
    }

    public List<LatLng> getPoints() {
        return mPuntos;
    }
}
