package es.talnetor.movil.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import es.talnetor.movil.BaseActivity;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.data.RespuestaPreactualizacion;
import es.talnetor.movil.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * Clase para comprobar la necesidad de actualizar los datos y el fichero de configuración, así
 * como para su actualización y carga.
 */
public class CargarDatosTask extends AsyncTask<Void, Void, Integer> {

    /**
     * A weak reference lets the activity be collected while the task runs; each step checks it and
     * stops if it is gone.
     */
    private WeakReference<BaseActivity> mActivityRef;
    private ApplicationData mAppData;

    /**
     * Constructor con el que se indicará la Actividad, por citar un ejemplo, que debe recibir la
     * respuesta.
     * @param activity objeto BaseActivity de la actividad actual.
     */
    public CargarDatosTask(BaseActivity activity ) {
        mAppData = ApplicationData.getInstance();
        mActivityRef = new WeakReference<BaseActivity>((BaseActivity)activity);
    }

    /**
     * Método que tiene lugar antes de que se llame al método doInBackground().
     */
    @Override
    protected void onPreExecute () {
        BaseActivity activity = mActivityRef.get();
        if (activity == null){
            return;
        }

        // The progress shown here is dismissed in onPostExecute on both the success and
        // configuration-failure paths.
        activity.showProgress(activity);
    }

    /**
     * Método principal, donde se consulta el servidor para indicar la necesidad o no de
     * actualización de datos y realizar dicha actualización si fuera necesario.
     * @param params Void
     * @return -1 si la actividad ya no existe
     *         0 si los datos ya están actualizados, se han completado o la consulta ha fallado
     *         en otro caso, el código de error de la respuesta (2 si la aplicación debe ser actualizada)
     */
    @Override
    protected Integer doInBackground(Void... params) {
        BaseActivity activity = mActivityRef.get();
        if (activity == null){
            return -1;
        }

        RespuestaPreactualizacion respuestaPreactualizacion;
        try {
            // Any failure of the pre-update query, including network or JSON errors, becomes 0, so
            // onPostExecute still reloads the existing configuration.
            respuestaPreactualizacion = preactualizar(mAppData.getVersionDatos(activity.getApplicationContext()));
        }
        catch (Exception e) {
            return 0;
        }

        // On success the data file is downloaded for the current version; a download failure is
        // only logged and still returns 0.
        if( respuestaPreactualizacion.exito ) {
            try {
                descargarFicheroDatos(activity.getApplicationContext(),
                                      mAppData.getVersionDatos(activity.getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
        else {
            return respuestaPreactualizacion.error;
        }
    }

    /**
     * Método que tiene lugar después de que se complete el método doInBackground().
     * Carga el fichero de configuración; si el resultado indica que la aplicación debe ser
     * actualizada, se abre la Play Store. Después se guarda la hora de la última actualización y
     * se actualiza el layout.
     * @param error valor de retorno del método doInBackground().
     */
    @Override
    protected void onPostExecute(Integer error) {
        BaseActivity activity = mActivityRef.get();
        if (activity == null){
            return;
        }

        try {
            // If the configuration cannot be loaded, the task stops here: no Play Store redirect,
            // no timestamp saved, no layout refresh.
            mAppData.cargarFicheroConfiguracion( activity.getApplicationContext() );
        }
        catch(Exception e) {
            activity.dismissProgress();
            return;
        }

        activity.dismissProgress();
        // Code 2 from the server means the app must be updated.
        if(error == 2) {
            activity.actualizarAplicacionEnPlayStore();
        }

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("es.talnetor.movil.appSPConfigVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved whether or not new data was downloaded, as long as the configuration loaded.
        editor.putLong("TimestampUltimaActualizacion", System.currentTimeMillis());
        editor.apply();

        activity.actualizarLayout();
    }

    /**
     * Realiza una llamada al servicio web para obtener la respuesta de necesidad o no de
     * actualización.
     * @param version_actual última versión de datos activa en la aplicación.
     * @return objeto RespuestaPreactualizacion indicando si es necesario actualizar datos o no.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws JSONException
     */
    private RespuestaPreactualizacion preactualizar(String version_actual) throws IOException, NoSuchAlgorithmException, JSONException {
        // The version is URL-encoded because it goes in a form-encoded POST body.
        String query = "version=" + URLEncoder.encode(version_actual, "UTF-8");

        URL url = new URL(ApplicationData.getInstance().getConfiguracion().getUrlPreactualizacionDatos());
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setRequestProperty("Authorization", "Basic " + Utils.getClaveAutenticacion());
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("POST");
        // The fixed length must match the bytes written below; both use getBytes() with the same
        // default charset, so they agree.
        urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        urlConnection.connect();

        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(query.getBytes());
        out.flush();
        String response;
        try {
            response = Utils.readStream(urlConnection.getInputStream());
        } finally {
            urlConnection.disconnect();
        }

        return new RespuestaPreactualizacion(response);
    }

    /**
     * Realiza la descarga del fichero .zip con los datos de la actualización.
     * @param context Context de la aplicación
     * @param version_actual última versión de datos activa en la aplicación.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private void descargarFicheroDatos(Context context, String version_actual) throws IOException, NoSuchAlgorithmException {
        // The data version is appended straight onto the download URL, so the configured URL must
        // end where a version may follow.
        URL url = new URL(ApplicationData.getInstance().getConfiguracion().getUrlDescargaActualizacion() + version_actual);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setRequestProperty("Authorization", "Basic " + Utils.getClaveAutenticacion());
        urlConnection.setDoOutput(false);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        InputStream in = urlConnection.getInputStream();
        try {
            // Descomprimimos el archivo .zip y copiamos config.json al directorio de la
            // aplicación.
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Only the first entry named config.json, in any letter case, is used;
                    // everything else in the archive is skipped.
                    if( ze.getName().equalsIgnoreCase("config.json")) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = zis.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        byte[] bytes = baos.toByteArray();

                        // Overwrites config.json in private app storage; the file is written only
                        // once the whole entry has been read into memory.
                        FileOutputStream fos = context.openFileOutput("config.json", Context.MODE_PRIVATE);
                        fos.write(bytes);
                        fos.close();
                        break;
                    }
                }
            } finally {
                zis.close();
            }
        } finally {
            in.close();
            urlConnection.disconnect();
        }
    }
}
