/* Stand-in for the Google Maps SDK's PolylineOptions (map renderer stand-in, see README). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPuntos = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> puntos) {
        for (LatLng punto : puntos) {
            mPuntos.add(punto);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return mPuntos;
    }
}
