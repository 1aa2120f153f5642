/* Stand-in for android-maps-utils' KmlLayer (map renderer stand-in, see README): parses the KML's
   placemarks (name, description and their Point, LineString and LinearRing geometries, also inside a
   MultiGeometry or Polygon) and adds them to the stand-in map: a point as a marker (title = name,
   snippet = description), the others as lines. Styles are not read. */
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, a Polygon's rings become separate unfilled lines, and GroundOverlay elements
 * are ignored.
 */
public class KmlLayer {

    private static class Placemark {
        String nombre;
        String descripcion;
        final List<List<LatLng>> puntos = new ArrayList<>();
        final List<List<LatLng>> lineas = new ArrayList<>();
    }

    private final GoogleMap mMapa;
    private final List<Placemark> mPlacemarks = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        mMapa = map;
        XmlPullParser parser = Xml.newPullParser();
        // The stream is read only as KML XML, so a zipped KMZ, which the library's KmlLayer also
        // accepts, fails to parse here.
        parser.setInput(stream, null);
        Placemark actual = null;
        boolean punto = false;
        for (int evento = parser.getEventType(); evento != XmlPullParser.END_DOCUMENT; evento = parser.next()) {
            if (evento == XmlPullParser.END_TAG && "Placemark".equals(parser.getName())) {
                mPlacemarks.add(actual);
                actual = null;
            }
            if (evento != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Placemark":
                    actual = new Placemark();
                    break;
                case "Point":
                    punto = true;
                    break;
                case "LineString":
                case "LinearRing":
                    punto = false;
                    break;
                case "name":
                    if (actual != null) actual.nombre = parser.nextText().trim();
                    break;
                case "description":
                    if (actual != null) actual.descripcion = parser.nextText().trim();
                    break;
                case "coordinates":
                    if (actual != null) (punto ? actual.puntos : actual.lineas).add(leerCoordenadas(parser.nextText()));
                    break;
            }
        }
    }

    /** "lon,lat[,alt]" tuples separated by white space. */
    private static List<LatLng> leerCoordenadas(String texto) {
        List<LatLng> coordenadas = new ArrayList<>();
        for (String tupla : texto.trim().split("\\s+")) {
            String[] partes = tupla.split(",");
            coordenadas.add(new LatLng(Double.parseDouble(partes[1]), Double.parseDouble(partes[0])));
        }
        return coordenadas;
    }

    public void addLayerToMap() {
        for (Placemark placemark : mPlacemarks) {
            for (List<LatLng> punto : placemark.puntos) {
                mMapa.addMarker(new MarkerOptions().position(punto.get(0))
                        .title(placemark.nombre).snippet(placemark.descripcion));
            }
            for (List<LatLng> linea : placemark.lineas) {
                mMapa.addPolyline(new PolylineOptions().addAll(linea));
            }
        }
    }
}
