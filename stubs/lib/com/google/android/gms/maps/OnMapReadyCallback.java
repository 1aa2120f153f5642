/* Stand-in for the Google Maps SDK's OnMapReadyCallback (map renderer stand-in, see README). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
