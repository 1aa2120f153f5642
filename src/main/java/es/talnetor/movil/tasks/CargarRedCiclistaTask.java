/*
 * Downloads a KML file for each cycle network layer kept in ApplicationData on a background thread
 * and builds a KmlLayer for the given map from each one. onPostExecute then, on the main thread,
 * stores the layer list back in ApplicationData, adds to the map every layer marked visible that
 * has a KmlLayer, and installs the cycle network info window adapter. The context is held only
 * weakly: if it is gone when doInBackground starts the task returns -1, and if it is gone by
 * onPostExecute only the info window adapter is skipped.
 */
package es.talnetor.movil.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.data.kml.KmlLayer;

import es.talnetor.movil.adapters.MapaRedCiclistaInfoWindowAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.CapaRedCiclista;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CargarRedCiclistaTask extends AsyncTask<Void, Void, Integer> {
    private WeakReference<Context> mContextRef;
    private ApplicationData mAppData;
    private GoogleMap mMapa;
    private List<CapaRedCiclista> mListaCapas;

    public CargarRedCiclistaTask(Context context, GoogleMap mapa ) {
        mAppData = ApplicationData.getInstance();
        mListaCapas = new ArrayList<>();
        mContextRef = new WeakReference<>(context);
        mMapa = mapa;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Context context = mContextRef.get();
        if (context == null){
            return -1;
        }

        try {
            // mListaCapas is replaced by the list ApplicationData returns, and that list is what
            // onPostExecute stores back.
            mListaCapas = mAppData.getDatosRedCiclista();
            for (CapaRedCiclista datoRedCiclista : mListaCapas) {
                URL url = new URL(datoRedCiclista.getUrl());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                try {
                    // KmlLayer parses the downloaded stream here, off the main thread; a failure
                    // for one layer is swallowed, leaving that entry without a layer while the
                    // loop moves on.
                    KmlLayer layer = new KmlLayer(mMapa, urlConnection.getInputStream(), context);
                    datoRedCiclista.setKmlLayer(layer);
                }
                catch(Exception e) {
                }
                finally {
                    urlConnection.disconnect();
                }
            }
            // Returned even when every layer failed to parse; -1 comes only from a missing context
            // or an error outside the inner try, such as a malformed URL or a failed connect,
            // which also stops the remaining layers.
            return 0;
        }
        catch(Exception e) {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer exito ) {
        // With -1 nothing is stored in ApplicationData and nothing is drawn.
        if( exito == 0 ) {
            mAppData.setDatosRedCiclista( mListaCapas );

            for (CapaRedCiclista datoRedCiclista : mListaCapas) {
                if( datoRedCiclista != null ) {
                    if (datoRedCiclista.isVisible() && datoRedCiclista.getKmlLayer() != null)
                        datoRedCiclista.getKmlLayer().addLayerToMap();
                }
            }
        }

        Context context = mContextRef.get();
        // The info window adapter is set whatever the result, provided the context still exists.
        if (context != null) {
            MapaRedCiclistaInfoWindowAdapter adaptadorContenido = new MapaRedCiclistaInfoWindowAdapter(context);
            mMapa.setInfoWindowAdapter(adaptadorContenido);
        }
    }
}
