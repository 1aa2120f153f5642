/*
 * Describes one layer of the cycling network map, read from JSON, together with the KML layer
 * drawn for it. All six JSON keys are required, and a missing one throws JSONException. kmlLayer
 * starts null and is attached later through setKmlLayer. visible comes from the JSON but can be
 * toggled afterwards with setVisibilidad.
 */
package es.talnetor.movil.data;

import android.content.Context;

import com.google.maps.android.data.kml.KmlLayer;

import es.talnetor.movil.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CapaRedCiclista {
    private String id;
    private String nombre;
    private String nombre_en;
    private String url;
    private boolean visible;
    private String color;
    private KmlLayer kmlLayer;

    CapaRedCiclista(JSONObject rawData) throws JSONException {
        this.id = rawData.getString("id");
        this.nombre = rawData.getString("nombre");
        this.nombre_en = rawData.getString("nombre_en");
        this.url = rawData.getString("url");
        this.visible = rawData.getBoolean("visible");
        this.color = rawData.getString("color");
    }

    public String getId() {
        return id;
    }

    public String getNombreLocalizado(Context context) {
        String nombreLocalizado;
        // A Spanish system language selects nombre; any other language gets nombre_en.
        boolean idiomaSistema = Utils.esIdiomaDelSistemaEspanol(context);
        if (idiomaSistema)
            nombreLocalizado = nombre;
        else
            nombreLocalizado = nombre_en;
        return nombreLocalizado;
    }

    public String getNombre() {
        return nombre;
    }

    public String getUrl() {
        return url;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getColor() {
        return color;
    }

    public void setKmlLayer(KmlLayer kmlLayer) {
        this.kmlLayer = kmlLayer;
    }

    public KmlLayer getKmlLayer() {
        // Null until setKmlLayer has been called.
        return kmlLayer;
    }

    public void setVisibilidad(boolean visible){
        this.visible = visible;
    }



}
