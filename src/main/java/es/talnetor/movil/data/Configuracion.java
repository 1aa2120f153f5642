/*
 * Parses the configuration block of the data file. version, tiempo_actualizacion_datos,
 * url_actualizacion and fecha are required. The other server URLs are optional and fall back to
 * string resources when absent or empty. Getters hand the values out, formatting the date for the
 * current locale and parsing the timeout on each call.
 */
package es.talnetor.movil.data;

import android.content.Context;

import es.talnetor.movil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuracion {
    private String version;
    private String tiempo_actualizacion_datos;
    private String url_actualizacion;
    private Date   fecha;
    private String url_preactualizacion_datos;
    private String url_descarga_actualizacion;
    private String url_itinerarios;
    private String url_servidor_tr;
    private String url_transporte_demanda_es;
    private String url_transporte_demanda_en;
    private String default_timeout;
    private Boolean activoBSD;

    Configuracion(Context context, JSONObject rawData) throws JSONException, ParseException {
        this.version = rawData.getString("version");
        this.tiempo_actualizacion_datos = rawData.getString("tiempo_actualizacion_datos");
        this.url_actualizacion = rawData.getString("url_actualizacion");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // fecha must be dd/MM/yyyy; text that doesn't parse throws ParseException and aborts
        // construction.
        this.fecha = sdf.parse(rawData.getString("fecha"));

        // optString yields an empty string for a missing key, which is what each isEmpty check
        // catches, so an explicit empty value and an absent key are treated alike.
        this.url_preactualizacion_datos = rawData.optString("url_preactualizacion_datos");
        if (this.url_preactualizacion_datos.isEmpty())
            this.url_preactualizacion_datos = context.getString(R.string.url_preactualizacion_datos);

        this.url_descarga_actualizacion = rawData.optString("url_descarga_actualizacion");
        if (this.url_descarga_actualizacion.isEmpty())
            this.url_descarga_actualizacion = context.getString(R.string.url_descarga_actualizacion);

        this.url_itinerarios = rawData.optString("url_itinerarios");
        if (this.url_itinerarios.isEmpty())
            this.url_itinerarios = context.getString(R.string.url_itinerarios);

        this.url_servidor_tr = rawData.optString("url_servidor_tr");
        if (this.url_servidor_tr.isEmpty())
            this.url_servidor_tr = context.getString(R.string.url_servidor_tr);

        // Both demand-transport URLs share the same fallback resource when unset.
        this.url_transporte_demanda_es = rawData.optString("url_transporte_demanda_es");
        if (this.url_transporte_demanda_es.isEmpty())
            this.url_transporte_demanda_es = context.getString(R.string.url_transporte_demanda);

        this.url_transporte_demanda_en = rawData.optString("url_transporte_demanda_en");
        if (this.url_transporte_demanda_en.isEmpty())
            this.url_transporte_demanda_en = context.getString(R.string.url_transporte_demanda);

        this.default_timeout = rawData.optString("default_timeout");
        // The timeout defaults to the string 10000, so getDefaultTimeout has a value to parse when
        // the key is missing.
        if( this.default_timeout.isEmpty())
            this.default_timeout = "10000";

        // Not read from JSON, and nothing in this class changes it, so activoBSD always returns
        // false.
        this.activoBSD = false;
    }

    public String getVersion() {
        return version;
    }

    public String getFecha() {
        String pattern;
        // Only a default locale of exactly en_US (case ignored) gets month-first order. For
        // example, a fecha of day 5, month 3 prints as 03/05/… under en_US and as 05/03/… under
        // en_GB or es_ES.
        if( Locale.getDefault().toString().equalsIgnoreCase("en_US"))
            pattern = "MM/dd/yyyy";
        else
            pattern = "dd/MM/yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(fecha);
    }

    public String getTiempo_actualizacion_datos() {
        return tiempo_actualizacion_datos;
    }

    String getUrlActualizacion() {
        return url_actualizacion;
    }

    public String getUrlPreactualizacionDatos() {
        return url_preactualizacion_datos;
    }

    public String getUrlDescargaActualizacion(){ return url_descarga_actualizacion;}

    public String getUrlItinerarios(){ return url_itinerarios;}

    public String getUrlServidorTR(){ return url_servidor_tr; }

    public String getUrlTransporteDemandaEs() { return url_transporte_demanda_es; }

    public String getUrlTransporteDemandaEn() { return url_transporte_demanda_en; }

    /**
     * Parsed on each call; a non-numeric default_timeout throws NumberFormatException.
     */
    public Integer getDefaultTimeout(){ return Integer.parseInt(default_timeout); }

    public Boolean activoBSD(){ return activoBSD; }

    @Override
    public String toString(){
        // fecha appears here through Date.toString, not through the locale pattern used by
        // getFecha.
        return ("Version: "+this.version+" - Fecha: "+this.fecha+" - Tiempo Act: "+this.tiempo_actualizacion_datos);
    }
}
