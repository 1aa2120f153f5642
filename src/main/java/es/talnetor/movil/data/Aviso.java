package es.talnetor.movil.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para almacenar un Aviso
 * - fechaInicio     Fecha de inicio de la aplicación de la frecuencia
 * - fechaFin        Fecha de fin de la aplicación de la frecuencia
 * - fechaFinFija    Fecha de fin  de la aplicación de la frecuencia (sin indicaciones de pruebas, ferias, etc.)
 * - fechaFinNovedad Fecha de fin de la visualización del aviso como novedad (con el símbolo "!" en la lista de avisos).
 * - titulo          Título del aviso.
 * - resumen         Resumen del aviso.
 * - titulo_eng      Título del aviso en Inglés.
 * - resumen_eng     Resumen del aviso en Inglés.
 */
public class Aviso {
    private Date fechaInicio;
    private Date fechaFin;
    private Date fechaFinFija;
    private Date fechaFinNovedad;
    private String titulo;
    private String resumen;
    private String titulo_eng;
    private String resumen_eng;

    Aviso(JSONObject rawData) throws JSONException, ParseException {
        // Dates arrive as yyyy-MM-dd, for example "2021-03-15", and are parsed at midnight in the
        // default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // All eight keys are required; a missing key or a bad date throws, and that aborts
        // building this Aviso.
        this.fechaInicio = simpleDateFormat.parse(rawData.getString("fechaInicio"));
        this.fechaFin = simpleDateFormat.parse(rawData.getString("fechaFin"));
        this.fechaFinFija = simpleDateFormat.parse(rawData.getString("fechaFinFija"));
        this.fechaFinNovedad = simpleDateFormat.parse(rawData.getString("fechaFinNovedad"));
        this.titulo = rawData.getString("titulo");
        this.resumen = rawData.getString("resumen");
        this.titulo_eng = rawData.getString("titulo_eng");
        this.resumen_eng = rawData.getString("resumen_eng");
    }

    /**
     * Unlike the other dates, the start date comes back as formatted text (dd/MM/yyyy, for example
     * "15/03/2021") rather than a Date.
     */
    public String getFechaInicio() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        return sdf.format(fechaInicio);
    }

    public Date getFechaFin() {
        return fechaFin;
    }

    public Date getFechaFinFija() { return fechaFinFija; }

    public Date getFechaFinNovedad(){ return fechaFinNovedad; }

    public String getTitulo() {
        return titulo;
    }

    public String getResumen() {
        return resumen;
    }

    public String getTitulo_eng() {
        return titulo_eng;
    }

    public String getResumen_eng() {
        return resumen_eng;
    }
}
