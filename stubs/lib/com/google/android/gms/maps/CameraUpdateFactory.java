/* Stand-in for the Google Maps SDK's CameraUpdateFactory (map renderer stand-in, see README). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng objetivo, float zoom) {
        return new CameraUpdate(objetivo, zoom);
    }
}
