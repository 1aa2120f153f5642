/* Stand-in for the Google Maps SDK's MarkerOptions (map renderer stand-in, see README). */
package com.google.android.gms.maps.model;

/**
 * Holds only position, title and snippet, none of the SDK's other options.
 */
public final class MarkerOptions {

    private LatLng mPosicion;
    private String mTitulo;
    private String mSnippet;

    public MarkerOptions position(LatLng posicion) {
        mPosicion = posicion;
        return this;
    }

    public MarkerOptions title(String titulo) {
        mTitulo = titulo;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return mPosicion;
    }

    public String getTitle() {
        return mTitulo;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
