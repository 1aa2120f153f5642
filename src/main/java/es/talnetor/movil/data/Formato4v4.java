/*
 * Parses one JSON document of transit data into in-memory collections and serves them through
 * getters. The constructor reads the top-level sections in a fixed order, each through a mapear
 * method that fills its own field; parsing lines also fills mLineasPorCodigo as a side effect.
 * Sections read with getJSONObject or getJSONArray must be present, while lineastr may be absent.
 * Any exception is logged and rethrown, so the caller never receives a partly built object.
 * Getters hand out the internal collections themselves, except getMunicipios, which copies the
 * values into a new list.
 */
package es.talnetor.movil.data;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Formato4v4 {

    private Map<Integer, Parada> paradas;
    /**
     * Keyed by mode: after construction the three MODO_* keys are always present, each with a list
     * that may be empty.
     */
    private Map<String, List<Linea>> lineas;
    private Map<Integer, Termometro> termometros;
    /**
     * Nested as linea id, then frecuencia id, then sentido id, then the rows of one timetable.
     */
    private Map<Integer, Map<Integer, Map<Integer, List<List<ElementoHorario>>>>> horarios;
    /**
     * TreeMap keyed by the JSON key string, so keys sort as text, e.g. "10" comes before "9".
     */
    private Map<String, List<PuntoDeVenta>> puntosdeventa;
    private Configuracion configuracion;
    private Map<Integer, Frecuencia> frecuencias;
    private Map<Integer, Municipio> municipios;
    private Map<Integer, Nucleo> nucleos;
    private List<CapaRedCiclista> redciclista;
    private Tarifas tarifas;
    private HorariosMetro horariosmetro;
    /**
     * Only hour and minute carry meaning; the date part is whatever the parser uses by default for
     * a time-only pattern.
     */
    private Date horadecorte;
    private List<Integer> lineastr;
    /**
     * Maps codigo to (id, modo) for every line parsed. Modes are parsed bus, metro, tren, so a
     * later line with the same codigo replaces an earlier one, even across modes.
     */
    private Map<String, LineaReducida> mLineasPorCodigo = new HashMap<String, LineaReducida>();

    Formato4v4(Context context, String json) throws Exception {

        try {

            JSONObject root = new JSONObject(json);
            this.configuracion = new Configuracion(context, root.getJSONObject("configuracion"));
            this.mapearParadas(root.getJSONObject("paradas"));
            this.mapearLineas(root.getJSONObject("lineas"));
            this.mapearTermometros(root.getJSONObject("termometros"));
            this.mapearHorarios(root.getJSONObject("horarios"));
            this.mapearPuntosDeVenta(root.getJSONObject("puntosdeventa"));
            this.mapearFrecuencias(root.getJSONObject("frecuencias"));
            this.mapearFiltros(root.getJSONObject("filtros"));
            this.mapearRedCiclista(root.getJSONArray("redciclista"));
            String hora = root.getString("horadecorte");
            // For example "23:30" gives a Date with hour 23 and minute 30; a malformed string
            // throws ParseException, which the catch rethrows.
            this.horadecorte = new SimpleDateFormat("HH:mm").parse(hora);
            // optJSONArray yields null when lineastr is absent, and mapearLineasTR then leaves an
            // empty list.
            this.mapearLineasTR(root.optJSONArray("lineastr"));
            this.tarifas = new Tarifas(root.getJSONObject("tarifas"));
            this.horariosmetro = new HorariosMetro(root.getJSONObject("horariosmetro"));

        } catch (Exception e) {
            Log.e("Formato4v3", "##Excepcion: " + e.toString());
            // The same exception is rethrown after logging, so callers see the real cause.
            throw e;
        }
    }

    /**
     * Layers keep the JSON array order; a malformed layer throws out of the constructor.
     */
    private void mapearRedCiclista(JSONArray array) throws Exception {

        this.redciclista = new ArrayList<CapaRedCiclista>();

        for (int i = 0, top = array.length(); i < top; i++) {

            JSONObject o = array.getJSONObject(i);
            CapaRedCiclista c = new CapaRedCiclista(o);
            this.redciclista.add(c);

        }
    }

    /**
     * Each mode is mapped on its own. A mode missing from the JSON gets an empty list rather than
     * null, because mapearListaLineas catches the failure on a null array.
     */
    private void mapearLineas(JSONObject root) {

        this.lineas = new HashMap<String, List<Linea>>();
        // Lineas de bus
        JSONArray array = root.optJSONArray(Linea.MODO_BUS);
        List<Linea> listaBus = mapearListaLineas(array);
        this.lineas.put(Linea.MODO_BUS, listaBus);
        // Lineas de Metro
        array = root.optJSONArray(Linea.MODO_METRO);
        List<Linea> listaMetro = mapearListaLineas(array);
        this.lineas.put(Linea.MODO_METRO, listaMetro);
        // Lineas de Cercanías
        array = root.optJSONArray(Linea.MODO_TREN);
        List<Linea> listaTren = mapearListaLineas(array);
        this.lineas.put(Linea.MODO_TREN, listaTren);
    }

    /**
     * Only keys whose value is an array are kept; other values are skipped without error, but a
     * malformed entry inside an array throws.
     */
    private void mapearPuntosDeVenta(JSONObject root) throws Exception {

        this.puntosdeventa = new TreeMap<String, List<PuntoDeVenta>>();

        for (Iterator<String> iter = root.keys(); iter.hasNext(); ) {
            String ref = iter.next();
            JSONArray array = root.optJSONArray(ref);
            if (array != null) {
                List<PuntoDeVenta> aux = new ArrayList<PuntoDeVenta>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    PuntoDeVenta pdv = new PuntoDeVenta(array.getJSONObject(i));
                    aux.add(pdv);
                }
                this.puntosdeventa.put(ref, aux);
            }
        }
    }

    /**
     * Keys must be integer strings; otherwise Integer.parseInt throws NumberFormatException, which
     * aborts construction.
     */
    private void mapearTermometros(JSONObject root) throws Exception {
        this.termometros = new HashMap<Integer, Termometro>();
        for (Iterator<String> iter = root.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject json = root.getJSONObject(key);
            Termometro aux = new Termometro(json);
            this.termometros.put(Integer.parseInt(key), aux);
        }

    }

    /**
     * Any exception, including the NullPointerException from a null array, ends the loop. The
     * returned list holds the lines parsed before it, and mLineasPorCodigo keeps their entries.
     */
    private List<Linea> mapearListaLineas(JSONArray array) {
        List<Linea> lista = new ArrayList<Linea>();
        try {
            for (int i = 0, top = array.length(); i < top; i++) {
                JSONObject o = array.getJSONObject(i);
                Linea linea = new Linea(o);
                lista.add(linea);
                mLineasPorCodigo.put(linea.getCodigo(), new LineaReducida(linea.getId(), linea.getModo()));
            }
        } catch (Exception e) {

        }
        return lista;
    }

    
    /**
     * Same pattern as mapearTermometros, but into a TreeMap, so stops iterate in ascending numeric
     * id order.
     */
    private void mapearParadas(JSONObject root) throws Exception {
        this.paradas = new TreeMap<Integer, Parada>();
        for (Iterator<String> iter = root.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject json = root.getJSONObject(key);
            Parada aux = new Parada(json);
            this.paradas.put(Integer.parseInt(key), aux);
        }
    }

    /**
     * Builds municipios and nucleos from value/text pairs, then links them both ways. Any
     * exception ends the method without notice: maps filled so far stay, and a map not reached yet
     * stays null.
     */
    private void mapearFiltros(JSONObject root) {


        try {

            this.municipios = new HashMap<Integer, Municipio>();

            JSONArray municipios = root.getJSONArray("municipios");
            int top = municipios.length();

            for (int i = 0; i < top; i++) {
                JSONObject pair = municipios.getJSONObject(i);
                Municipio municipio = new Municipio(pair.getInt("value"), pair.getString("text"));
                this.municipios.put(municipio.getId(), municipio);
            }

            this.nucleos = new HashMap<Integer, Nucleo>();

            JSONArray nucleos = root.getJSONArray("nucleos");
            top = nucleos.length();

            for (int i = 0; i < top; i++) {
                JSONObject pair = nucleos.getJSONObject(i);
                Nucleo nucleo = new Nucleo(pair.getInt("value"), pair.getString("text"));
                this.nucleos.put(nucleo.getId(), nucleo);
            }

            // Anadimos a cada municipio su lista de nucleos
            JSONObject nucleosXmunicipio = root.getJSONObject("nucleosxmunicipio");
            for (Iterator<String> iter = nucleosXmunicipio.keys(); iter.hasNext(); ) {
                String ayuntamientoId = iter.next();
                JSONArray nucleosDeAyuntamiento = nucleosXmunicipio.getJSONArray(ayuntamientoId);
                List<Nucleo> lista = new ArrayList<Nucleo>(nucleosDeAyuntamiento.length());
                for (int i = 0, top2 = nucleosDeAyuntamiento.length(); i < top2; i++) {
                    JSONObject pair = nucleosDeAyuntamiento.getJSONObject(i);
                    Integer id = pair.getInt("value");
                    // A nucleo id not present in nucleos adds a null element to the list.
                    lista.add(this.nucleos.get(id));
                }
                // Links for a municipio id not present in municipios are dropped.
                Municipio municipio = this.municipios.get(Integer.parseInt(ayuntamientoId));
                if (municipio != null) {
                    municipio.setNucleos(lista);
                }
            }

            // Anadimos a cada nucleo su ayuntamiento
            JSONObject municipioxnucleo = root.getJSONObject("municipioxnucleo");
            for (Iterator<String> iter = municipioxnucleo.keys(); iter.hasNext(); ) {
                String nucleoId = iter.next();
                // Nucleos without an entry in municipioxnucleo keep municipio 0 from their
                // constructor.
                Integer municipioId = municipioxnucleo.getInt(nucleoId);
                Nucleo nucleo = this.nucleos.get(Integer.parseInt(nucleoId));
                if (nucleo != null) {
                    nucleo.setMunicipio(municipioId);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds linea -> frecuencia -> sentido -> table, every key parsed as an integer. Row 0 of each
     * table is the header of BloqueDePaso cells; the other rows are plain ElementoHorario. An
     * empty table throws JSONException at getJSONArray(0).
     */
    private void mapearHorarios(JSONObject root) throws JSONException {

        // The outer map is a HashMap, so line order is not kept; only the inner levels are sorted.
        this.horarios = new HashMap<Integer, Map<Integer, Map<Integer, List<List<ElementoHorario>>>>>();

        for (Iterator<String> lineaKeys = root.keys(); lineaKeys.hasNext(); ) {
            String lineaKey = lineaKeys.next();
            JSONObject coleccionFrecuencias = root.getJSONObject(lineaKey);

            // TreeMap keeps frequencies and directions sorted by numeric id for display.
            Map<Integer, Map<Integer, List<List<ElementoHorario>>>> frecuencias = new TreeMap<Integer, Map<Integer, List<List<ElementoHorario>>>>();

            for (Iterator<String> frecuenciaKeys = coleccionFrecuencias.keys(); frecuenciaKeys.hasNext(); ) {

                String frecuenciaKey = frecuenciaKeys.next();
                JSONObject coleccionSentidos = coleccionFrecuencias.getJSONObject(frecuenciaKey);
                Map<Integer, List<List<ElementoHorario>>> sentidos = new TreeMap<Integer, List<List<ElementoHorario>>>();

                for (Iterator<String> sentidoKeys = coleccionSentidos.keys(); sentidoKeys.hasNext(); ) {

                    String sentidoKey = sentidoKeys.next();
                    JSONArray tabla = coleccionSentidos.getJSONArray(sentidoKey);

                    // Lista de filas
                    List<List<ElementoHorario>> filas = new ArrayList<List<ElementoHorario>>(tabla.length());

                    // Primera fila de la tabla
                    JSONArray headerarray = tabla.getJSONArray(0);
                    List<ElementoHorario> headerlist = new ArrayList<ElementoHorario>(headerarray.length());

                    for (int i = 0, top1 = headerarray.length(); i < top1; i++) {
                        JSONObject obj = headerarray.getJSONObject(i);
                        BloqueDePaso aux = new BloqueDePaso(obj);
                        headerlist.add(aux);
                    }

                    // Adding the header first makes it index 0; the loop below starts at 1 so that
                    // row is not read a second time.
                    filas.add(headerlist);

                    // Resto de filas de la tabla
                    for (int i = 1, top2 = tabla.length(); i < top2; i++) {

                        JSONArray row = tabla.getJSONArray(i);
                        List<ElementoHorario> fila = new ArrayList<ElementoHorario>(row.length());
                        for (int j = 0, top3 = row.length(); j < top3; j++) {
                            JSONObject obj = row.getJSONObject(j);
                            ElementoHorario ele = new ElementoHorario(obj);
                            fila.add(ele);
                        }
                        filas.add(fila);
                    }

                    // A non-numeric key throws NumberFormatException, which is not a JSONException
                    // but still aborts construction.
                    sentidos.put(Integer.parseInt(sentidoKey), filas);
                }
                frecuencias.put(Integer.parseInt(frecuenciaKey), sentidos);
            }
            horarios.put(Integer.parseInt(lineaKey), frecuencias);
        }
    }

    /**
     * Each Frecuencia is stored under its JSON key, not under the id field inside the object.
     */
    private void mapearFrecuencias(JSONObject root) throws JSONException, ParseException {

        this.frecuencias = new HashMap<Integer, Frecuencia>();

        for (Iterator<String> iter = root.keys(); iter.hasNext(); ) {

            String key = iter.next();
            JSONObject o = root.getJSONObject(key);
            Frecuencia obj = new Frecuencia(o);
            this.frecuencias.put(Integer.parseInt(key), obj);
        }
    }

    /**
     * A non-integer entry stops reading, and the entries read before it are kept.
     */
    private void mapearLineasTR(JSONArray array) {

        this.lineastr = new ArrayList<Integer>();

        try {
            if (array != null) {
                for (int i = 0, top = array.length(); i < top; i++) {
                    Integer e = array.getInt(i);
                    this.lineastr.add(e);
                }
            }
        } catch (Exception ex) {
            // Opcional
        }
    }

    // ------------------------------------------------------------
    //  GETTERS
    // ------------------------------------------------------------
    public Configuracion getConfiguracion() {
        return this.configuracion;
    }

    public Map<Integer, Parada> getParadas() {
        return this.paradas;
    }

    public Map<String, List<Linea>> getLineas() {
        return this.lineas;
    }

    public List<Linea> getLineas(String tipo) {
        return this.lineas.get(tipo);
    }

    public Termometro getTermometro(Integer lineaId) {
        return this.termometros.get(lineaId);
    }

    public Map<Integer, Map<Integer, Map<Integer, List<List<ElementoHorario>>>>> getHorarios() {
        return this.horarios;
    }

    public Map<String, List<PuntoDeVenta>> getPuntosDeVenta() {
        return this.puntosdeventa;
    }

    public Map<Integer, Frecuencia> getFrecuencias() {
        return this.frecuencias;
    }

    public List<Municipio> getMunicipios() {
        // Builds a new list on each call, in HashMap order and unsorted; callers can sort it with
        // Municipio's compareTo.
        return new ArrayList<Municipio>(this.municipios.values());
    }

    public Map<Integer, Nucleo> getNucleos() {
        return this.nucleos;
    }

    public List<Nucleo> getNucleosPorMunicipio(Integer municipioId) {
        // An id not present in municipios throws NullPointerException. Otherwise this returns the
        // list set by mapearFiltros, or the empty list from the constructor if none was set.
        return this.municipios.get(municipioId).getNucleos();
    }

    public Integer getMunicipioPorNucleo(Integer nucleoId) {
        // Returns 0 for a nucleo never linked to a municipio; an unknown nucleo id throws
        // NullPointerException.
        return this.nucleos.get(nucleoId).getMunicipio();
    }

    public String getNombreMunicipio(Integer municipioId) {
        return this.municipios.get(municipioId).getNombre();
    }

    public String getNombreNucleo(Integer nucleoId) {
        return this.nucleos.get(nucleoId).getNombre();
    }

    /**
     * Throws NullPointerException for a line with no timetable. Frequency ids are sorted
     * ascending; an id missing from frecuencias adds a null entry.
     */
    public List<Frecuencia> getFrecuencias(Integer linea) {
        // Obtengo la lista de frecuencias para la linea ordenadas por
        // criterio (tipo, de lunes a domingo...)
        Map<Integer, Map<Integer, List<List<ElementoHorario>>>> frecuenciasLinea = this.horarios.get(linea);
        // Relleno la lista de frecuencias
        List<Integer> listaOrdenada = new ArrayList<Integer>(frecuenciasLinea.keySet());
        Collections.sort(listaOrdenada);
        List<Frecuencia> frecuenciasOrdenadas = new ArrayList<Frecuencia>(listaOrdenada.size());
        for (Integer codigo : listaOrdenada) {
            frecuenciasOrdenadas.add(frecuencias.get(codigo));
        }
        return frecuenciasOrdenadas;
    }

    public List<List<ElementoHorario>> getHorarios(Integer lineaId, Integer frecuenciaId, Integer sentidoId) {
        // An unknown line or frequency id throws NullPointerException at the next get, while an
        // unknown direction id returns null.
        return this.horarios.get(lineaId).get(frecuenciaId).get(sentidoId);
    }

    public String getversion() {
        return this.configuracion.getVersion();
    }

    public List<CapaRedCiclista> getDatosRedCiclista() {
        return this.redciclista;
    }

    public void setDatosRedCiclista(List<CapaRedCiclista> lista) {
        // Replaces the whole list, so the next getDatosRedCiclista returns the caller's list.
        this.redciclista = lista;
    }

    public Date getHoraDeCorte() {
        return this.horadecorte;
    }

    public List<Integer> getLineasTR() {
        return this.lineastr;
    }

    public Tarifas getTarifas() {
        return this.tarifas;
    }

    public HorariosMetro getHorariosMetro() {
        return this.horariosmetro;
    }

    public Map<String, LineaReducida> getLineasPorCodigo() {
        // Returns the live internal map, so changes made by a caller affect later lookups.
        return mLineasPorCodigo;
    }
}
