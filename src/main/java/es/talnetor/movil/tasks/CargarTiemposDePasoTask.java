package es.talnetor.movil.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;

import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.Configuracion;
import es.talnetor.movil.data.LineaReducida;
import es.talnetor.movil.data.Parada;
import es.talnetor.movil.data.RespuestaTiemposDePaso;
import es.talnetor.movil.data.TiempoDePaso;
import es.talnetor.movil.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Pide al servidor de tiempo real (url_servidor_tr + id de la parada) los tiempos de paso de una
 * parada por la que pasa alguna línea con tiempo real (lineastr) y los entrega ordenados por tiempo
 * y código de línea; null si la parada no tiene esas líneas o la consulta falla.
 */
public class CargarTiemposDePasoTask extends AsyncTask<Void, Void, List<TiempoDePaso>> {

    private final Parada mParada;
    private final Consumer<List<TiempoDePaso>> mReceptor;

    public CargarTiemposDePasoTask(Parada parada, Consumer<List<TiempoDePaso>> receptor) {
        mParada = parada;
        mReceptor = receptor;
    }

    @Override
    protected List<TiempoDePaso> doInBackground(Void... params) {
        ApplicationData datos = ApplicationData.getInstance();
        boolean tiempoReal = false;
        // A stop with null lines counts as having none, so the task returns null without any
        // request.
        for (String codigo : (mParada.getLineas() != null) ? mParada.getLineas() : Collections.<String>emptyList()) {
            LineaReducida linea = datos.getLinea(codigo);
            // Lines unknown to ApplicationData count as having no real time. One real-time line is
            // enough.
            tiempoReal |= (linea != null) && datos.getLineasTR().contains(linea.getId());
        }
        if (!tiempoReal) {
            return null;
        }
        try {
            Configuracion configuracion = datos.getConfiguracion();
            // The stop id is appended directly, so url_servidor_tr must end exactly where the id
            // goes.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(configuracion.getUrlServidorTR() + mParada.getId()).openConnection();
            // Connect and read use separate timeouts, so a request can wait up to twice this
            // value.
            urlConnection.setConnectTimeout(configuracion.getDefaultTimeout());
            urlConnection.setReadTimeout(configuracion.getDefaultTimeout());
            try {
                RespuestaTiemposDePaso respuesta = new Gson().fromJson(Utils.readStream(urlConnection.getInputStream()),
                        RespuestaTiemposDePaso.class);
                List<TiempoDePaso> tiempos = respuesta.getVehiculos();
                // Sorts in place the list Gson built. The order comes from TiempoDePaso's
                // compareTo.
                Collections.sort(tiempos);
                return tiempos;
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<TiempoDePaso> tiempos) {
        // Runs on the main thread, and the receiver must accept null.
        mReceptor.accept(tiempos);
    }
}
