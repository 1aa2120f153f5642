/*
 * Holds the app's loaded transport data and the user's favourite lines and stops in one
 * process-wide instance. Data starts absent. grabarFicheroInicial copies the bundled
 * config_inicial.json asset into private storage as config.json, and cargarFicheroConfiguracion
 * parses that file into a Formato4v4 and records its version in shared preferences. Many query
 * methods forward to that Formato4v4 and return null while nothing is loaded, but several need
 * data loaded first. Favourites live in two in-memory lists that are filled lazily from shared
 * preferences and written back whole after each add or remove.
 */
package es.talnetor.movil.data;

import android.content.Context;
import android.content.SharedPreferences;

import es.talnetor.movil.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ApplicationData {

    // Public singleton access
    private static final ApplicationData mInstance = new ApplicationData();

    public static ApplicationData getInstance() {
        return mInstance;
    }

    public static final String NOMBRE_FICHERO_CONFIG = "config.json";
    private static final String NOMBRE_FICHERO_CONFIG_INICIAL = "config_inicial.json";

    /**
     * These lists are never reassigned, so the list returned by cargarLineasFavoritas is this same
     * object and callers see later adds and removes.
     */
    private List<LineaFavorita> mLineasFavoritas = new ArrayList<>();
    private List<ParadaFavorita> mParadasFavoritas = new ArrayList<>();

    /* Propiedades de la clase */

    private Formato4v4 mDatos;

    private ApplicationData() {
    }

    /**
     * Does not check mDatos, so calling it before data is loaded throws NullPointerException.
     */
    public Boolean activoBSD() {
        return mDatos.getConfiguracion().activoBSD();
    }

    /* Identificación de la versión de los datos */

    public String getVersionDatos(Context context) {
        // With data loaded the version comes from it; otherwise the version last stored by
        // guardarVersionDatos is read, or null if none was ever stored.
        String versionDatos = null;
        if (mDatos != null) {
            versionDatos = mDatos.getversion();
        } else {
            SharedPreferences sp = context.getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE);
            versionDatos = sp.getString("VersionDatos", null);
        }
        return versionDatos;
    }

    private void guardarVersionDatos(Context context, String version) {
        SharedPreferences sp = context.getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("VersionDatos", version);
        // commit writes synchronously, so the version is on disk before cargarFicheroConfiguracion
        // returns.
        editor.commit();
    }

    /* Identificación de la existencia de datos */

    public boolean hayDatosCargados() {
        boolean hayDatosCargados = (mDatos != null);
        return hayDatosCargados;
    }

    public boolean hayFicheroConfiguracion(Context context) {
        // A version counts only if it begins with "4.4.3"; any other version string is treated the
        // same as having no file.
        boolean hayFichero = (getVersionDatos(context) != null);
        hayFichero = hayFichero && getVersionDatos(context).startsWith("4.4.3");
        return hayFichero;
    }

    /* Gestión del fichero con los datos */

    public void grabarFicheroInicial(Context context) throws IOException, JSONException {
        InputStream is = context.getAssets().open(NOMBRE_FICHERO_CONFIG_INICIAL);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json= new String(buffer, "UTF-8");
        // MODE_PRIVATE replaces any existing config.json rather than appending to it.
        FileOutputStream fo = context.openFileOutput(NOMBRE_FICHERO_CONFIG, Context.MODE_PRIVATE);
        fo.write(json.getBytes());
        fo.close();
    }

    public void cargarFicheroConfiguracion(Context context) throws Exception {
        // Throws FileNotFoundException if config.json was never written, so grabarFicheroInicial
        // has to run first on a fresh install.
        FileInputStream fi = context.openFileInput(NOMBRE_FICHERO_CONFIG);
        int size = fi.available();
        byte[] buffer = new byte[size];
        fi.read(buffer);
        fi.close();
        String json= new String(buffer, "UTF-8");

        //Cargamos el json en mDatos
        mDatos = new Formato4v4(context, json);

        //Grabamos la versión del fichero.
        guardarVersionDatos(context, mDatos.getversion());
    }

    /* Consultas sobre los datos */

    /**
     * Devuelve la configuración: URL para descargar nueva configuración, para actualizar la app, etc.
     *
     * @return Configuracion
     */
    public Configuracion getConfiguracion() {
        return (mDatos == null) ? null : mDatos.getConfiguracion();
    }

    public List<Linea> getLineas(String modoTransporte) {
        return (mDatos == null) ? null : mDatos.getLineas(modoTransporte);
    }

    public Map<String, List<PuntoDeVenta>> getPuntosDeVenta() {
        return (mDatos == null) ? null : mDatos.getPuntosDeVenta();
    }

    public Termometro getTermometro(Integer idTermometro) {
        return (mDatos == null) ? null : mDatos.getTermometro(idTermometro);
    }

    /**
     * Devuelve los datos de una parada (id, nombre, coordenadas, etc)
     */
    public Parada getParada(Integer idParada) {
        // Returns null when no data is loaded, when the stop map is absent, or when the map has no
        // entry for idParada.
        return ((mDatos != null) && (mDatos.getParadas() != null)) ? mDatos.getParadas().get(idParada)
                : null;
    }


    /**
     * Devuelve la lista de municipios
     *
     * @return Lista de Municipios
     */
    public List<Municipio> getMunicipios() {
        return (mDatos == null) ? null : mDatos.getMunicipios();
    }

    /**
     * Devuelve un mapa con todos los núcleos definidos en la app
     */
    public Map<Integer, Nucleo> getNucleos() {
        return (mDatos == null) ? null : mDatos.getNucleos();
    }

    public String getNombreMunicipio(Integer idMunicipio) {
        return (mDatos == null) ? null : mDatos.getNombreMunicipio(idMunicipio);
    }

    public String getNombreNucleo(Integer idNucleo) {
        return (mDatos == null) ? null : mDatos.getNombreNucleo(idNucleo);
    }

    public String getNombreModoTransporte(Context context, String modoTransporte) {
        // Unknown modes give an empty string; a null modoTransporte throws NullPointerException
        // from the string switch.
        switch (modoTransporte) {
            case "tren":
                return context.getResources().getString(R.string.tren);
            case "bus":
                return context.getResources().getString(R.string.bus);
            case "metro":
                return context.getResources().getString(R.string.metro);
        }
        return "";
    }

    public Linea getLinea(String modoTransporte, int idLinea) {
        Linea lineaLocalizada = null;
        // Any exception, including one caused by a null mDatos or a null list, is swallowed, so
        // the result is simply null when the line can't be found.
        try {
            List<Linea> lista = mDatos.getLineas(modoTransporte);
            for (Linea l : lista) {
                // The first line whose id matches wins.
                if (l.getId().intValue() == idLinea) {
                    lineaLocalizada = l;
                    break;
                }
            }
        }catch(Exception e){}
        return lineaLocalizada;
    }

    public Linea getLinea(int idLinea) {
        Linea lineaLocalizada = null;
        try {
            // Searches each transport mode in the map's key order and stops at the first match, so
            // if two modes share an id the result depends on that order.
            Map<String, List<Linea>> mapa = mDatos.getLineas();
            for (String modo : mapa.keySet()) {
                Linea l = getLinea(modo, idLinea);
                if( l != null ){
                    lineaLocalizada = l;
                    break;
                }
            }
        }catch(Exception e){}
        return lineaLocalizada;
    }

    public LineaReducida getLinea(String codigo){
        // Unlike the id lookups, this one has no null guard: it needs mDatos loaded and returns
        // null only when the code is absent from the map.
        return mDatos.getLineasPorCodigo().get(codigo);
    }

    public List<Frecuencia> getFrecuencias(Integer idLinea) {
        return (mDatos == null) ? null : mDatos.getFrecuencias(idLinea);
    }

    public List<List<ElementoHorario>> getHorario(Integer idLinea, Integer idFrecuencia, Integer idSentido) {
        return (mDatos == null) ? null : mDatos.getHorarios(idLinea, idFrecuencia, idSentido);
    }

    public String getUrlActualizacionApp() {
        return (mDatos != null) ? mDatos.getConfiguracion().getUrlActualizacion() : null;
    }

    public String getUrlTransporteALaDemandaEs() {
        return (mDatos != null) ? mDatos.getConfiguracion().getUrlTransporteDemandaEs() : null;
    }

    public String getUrlTransporteALaDemandaEn() {
        return (mDatos != null) ? mDatos.getConfiguracion().getUrlTransporteDemandaEn() : null;
    }

    public List<CapaRedCiclista> getDatosRedCiclista(){
        return (mDatos != null) ? mDatos.getDatosRedCiclista() : null;
    }

    public void setDatosRedCiclista(List<CapaRedCiclista> listaCapas){
        // Needs mDatos loaded; there is no null check here.
        mDatos.setDatosRedCiclista(listaCapas);
    }



    /*****************************************************************/
    /* Gestion de los favoritos */

    /* Favoritos: Lineas */
    public List<LineaFavorita> cargarLineasFavoritas(Context context) {
        // Preferences are read only while the cached list is empty, so after a first load the
        // in-memory list wins and later calls just return it.
        if ((mLineasFavoritas == null) || (mLineasFavoritas.isEmpty())) {
            // Cargar las lineas favoritas desde preferences
            SharedPreferences mPreferences = context.getSharedPreferences("appSPLineasFavoritas", context.MODE_PRIVATE);
            String jsonLineasFavoritas = mPreferences.getString("LineasFavoritas", "");
            if (jsonLineasFavoritas.length() > 0) {
                // Stored format is id&codigo&descripcion followed by #. For example,
                // "12&L1&Centro#7&L2&Norte#" splits into two entries, and String.split drops the
                // trailing empty piece.
                String[] datosLineas = jsonLineasFavoritas.split("#");
                for (String lineaCodificada : datosLineas) {
                    try {
                        String[] lineaDecodificada = lineaCodificada.split("&");
                        // A non-numeric id or fewer than three fields throws, and the catch skips
                        // just that entry.
                        LineaFavorita lineaFavorita = new LineaFavorita(Integer.parseInt(lineaDecodificada[0]), lineaDecodificada[1], lineaDecodificada[2]);
                        mLineasFavoritas.add(lineaFavorita);
                    } catch (Exception e) { //control de datos incorrectos... continuamos leyendo
                    }
                }
            }
        }
        return mLineasFavoritas;
    }


    public void grabarLineasFavoritas(Context context, List<LineaFavorita> listaLineas) {
        SharedPreferences sp = context.getSharedPreferences("appSPLineasFavoritas", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // clear wipes every key in this preferences file before the full list is written again, so
        // the stored string mirrors listaLineas.
        editor.clear();
        String jsonLineasFavoritas = "";
        for (LineaFavorita linea : listaLineas) {
            jsonLineasFavoritas += linea.getId() + "&" + linea.getCodigo() + "&" + linea.getDescripcion() + "#";
        }
        editor.putString("LineasFavoritas", jsonLineasFavoritas);
        editor.commit();
    }

    public void agregarLineaFavorita(Context context, Linea linea) {
        // Las guardadas se cargan antes, para que grabarlas no las sustituya por la nueva sola
        cargarLineasFavoritas(context);
        //comprobamos que no existe la linea
        for (LineaFavorita fav : mLineasFavoritas) {
            // A line already present by id is ignored and nothing is written.
            if (fav.getId().intValue() == linea.getId().intValue())
                return;
        }
        mLineasFavoritas.add(new LineaFavorita(linea.getId(), linea.getCodigo(), linea.getDescripcion()));
        grabarLineasFavoritas(context, mLineasFavoritas);
    }

    public void eliminarLineaFavorita(Context context, Linea linea){
        cargarLineasFavoritas(context);
        Integer id = linea.getId();
        // eliminar todas las ocurrencias en la lista de favoritas
        Iterator<LineaFavorita> i = mLineasFavoritas.iterator();
        while (i.hasNext()) {
            LineaFavorita favorita = i.next();
            if (favorita.getId().intValue() == id.intValue())
                i.remove();
        }
        // The list is written back even when no entry matched.
        grabarLineasFavoritas(context, mLineasFavoritas);
    }

    public boolean esLineaFavorita(Integer idLinea) {
        // Checks only the in-memory list; unless cargarLineasFavoritas has run, stored favourites
        // are not seen.
        for (LineaFavorita linea : mLineasFavoritas) {
            if (linea.getId().intValue() == idLinea.intValue())
                return (true);
        }
        return (false);
    }

    public Date getHoraDeCorte() throws ParseException {
        // Like the tariff and timetable methods below, this forwards without a null check, so data
        // must be loaded.
        return mDatos.getHoraDeCorte();
    }

    // Listar las transbordos reales
    public List<Integer> getLineasTR() {return mDatos.getLineasTR();}

    // Tarifas de Bus
    public Tarifas.TarifasBus getTarifasBus() throws JSONException { return mDatos.getTarifas().getTarifasBus(); }

    // Tarifas de Metro
    public Tarifas.TarifasMetro getTarifasMetro() throws JSONException { return mDatos.getTarifas().getTarifasMetro(); }

    // Tarifas de Tren
    public Tarifas.TarifasTren getTarifasTren() throws JSONException { return mDatos.getTarifas().getTarifasTren(); }

    // Horarios agrupados de la Linea de Metro
    public HorariosMetro getHorariosMetro(){ return mDatos.getHorariosMetro(); }

    /* Favoritos: Paradas */
    public List<ParadaFavorita> cargarParadaFavoritas(Context context) {
        // Same lazy-load rule as the line favourites, but each #-separated entry is parsed by the
        // ParadaFavorita String constructor.
        if ((mParadasFavoritas == null) || (mParadasFavoritas.isEmpty())) {
            // Cargar las paradas favoritas desde preferences
            SharedPreferences mPreferences = context.getSharedPreferences("es.talnetor.movil.appSPParadasFavoritas", context.MODE_PRIVATE);
            String jsonParadasFavoritas = mPreferences.getString("ParadasFavoritas", "");
            if (jsonParadasFavoritas.length() > 0) {
                String[] datosParadas = jsonParadasFavoritas.split("#");
                for (String paradaCodificada : datosParadas) {
                    try {
                        ParadaFavorita paradaFavorita = new ParadaFavorita(paradaCodificada);
                        mParadasFavoritas.add(paradaFavorita);
                    } catch (Exception e) { //control de datos incorrectos... continuamos leyendo
                    }
                }
            }
        }
        return mParadasFavoritas;
    }

    public void grabarParadasFavoritas(Context context, List<ParadaFavorita> listadoParadas) {
        SharedPreferences sp = context.getSharedPreferences("es.talnetor.movil.appSPParadasFavoritas", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        String jsonParadasFavoritas = "";
        for (ParadaFavorita parada : listadoParadas) {
            // No separator is added here, so the text from ParadaFavorita.toString has to split on
            // # and parse back through its String constructor when loaded.
            jsonParadasFavoritas += parada.toString();
        }
        editor.putString("ParadasFavoritas", jsonParadasFavoritas);
        editor.commit();
    }

    public void agregarParadaFavorita(Context context, Parada parada) {
        cargarParadaFavoritas(context);
        //comprobamos que no existe la parada
        for (ParadaFavorita fav : mParadasFavoritas) {
            // A stop already present by id is ignored and nothing is written.
            if (fav.getId().intValue() == parada.getId().intValue())
                return;
        }
        mParadasFavoritas.add(new ParadaFavorita(parada));
        grabarParadasFavoritas(context, mParadasFavoritas);
    }

    public void eliminarParadaFavorita(Context context, Parada parada){
        cargarParadaFavoritas(context);
        Integer id = parada.getId();
        // eliminar todas las ocurrencias en la lista de favoritas
        Iterator<ParadaFavorita> i = mParadasFavoritas.iterator();
        while (i.hasNext()) {
            ParadaFavorita favorita = i.next();
            if (favorita.getId().intValue() == id.intValue())
                i.remove();
        }
        grabarParadasFavoritas(context, mParadasFavoritas);
    }

    public boolean esParadaFavorita(Integer idParada) {
        // Like esLineaFavorita, this only sees favourites already loaded into memory.
        for (ParadaFavorita parada : mParadasFavoritas) {
            if (parada.getId().intValue() == idParada.intValue())
                return (true);
        }
        return (false);
    }

    public boolean hayFavoritos(){
        // Looks only at the cached lists, so it reports false until favourites have been loaded,
        // even if preferences hold some.
        return ((mLineasFavoritas != null) && (mLineasFavoritas.size() != 0)) || ((mParadasFavoritas != null) && (mParadasFavoritas.size() != 0));
    }







}
