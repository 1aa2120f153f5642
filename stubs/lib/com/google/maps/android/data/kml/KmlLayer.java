/* Stand-in for android-maps-utils' KmlLayer (map renderer stand-in, see README). */
package com.google.maps.android.data.kml;

public class KmlLayer {
}
