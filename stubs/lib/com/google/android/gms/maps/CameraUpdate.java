/* Stand-in for the Google Maps SDK's CameraUpdate (map renderer stand-in, see README): where the camera
   looks and its zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng mObjetivo;
    final float mZoom;

    CameraUpdate(LatLng objetivo, float zoom) {
        mObjetivo = objetivo;
        mZoom = zoom;
    }
}
