package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import logging.ErrorReporter;

import java.io.IOException;

/**
 * Fragment para la comunicación por red
 */

@Deprecated
public final class NetworkCommunicationFragment extends Fragment implements SignatureNotification {

    /**
     * Created in onCreateView; logErrorMsg uses it, so the download must not fail before the view
     * is created.
     */
    private ErrorReporter logger = null;

    private NetworkUiHelper uiHelper = null;
    private int textColor = Color.BLACK;
    private Typeface typeface = null;

    TextView titleView = null;
    TextView descriptionView = null;
    private ImageView resultImage = null;

    ProgressDialogUI progressDialog = null;
    /**
     * Only when true does showProgress set a title and reset the dialog progress to 0.
     */
    boolean determinateProgress = false;
    boolean progressBarEnabled = true;
    private boolean errorStatusEnabled = true;

    private NetCommFragmentListener netListener = null;
    private DownloadTask downloadTask = null;

    @Override
    public void doNotify(sign_callback_notify state){
        String statusTitle = null;
        String statusMessage = null;
        switch (state){
            case SIGNATURE_INIT:
                statusTitle = getString(R.string.lib_netcomm_secure);
                statusMessage = getString(R.string.lib_sign_process_init);
                break;
            case SIGNATURE_UPDATE:
                statusMessage = getString(R.string.lib_sign_process_update);
                break;
            case SIGNATURE_START:
                statusMessage = getString(R.string.lib_sign_process_start);
                break;
            case SIGNATURE_DONE:
                statusTitle = getString(R.string.lib_netcomm_downloading);
                statusMessage = getString(R.string.lib_sign_process_done);
                break;
            default:
                break;
        }
        NetworkUiHelper.postStatus(uiHelper, statusTitle, statusMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        logger = new ErrorReporter("NetworkCommunicationFragment");

        // Si no tenemos listener usamos la actividad
        if (netListener==null) {
            // An explicit setNetListener call takes priority; the activity is only a fallback.
            // Without either, the download runs with no listener and does nothing.
            if (getActivity() instanceof NetCommFragmentListener)
                netListener = (NetCommFragmentListener) getActivity();
            else {
                logger.e("CALLBACK IS LOST! 'setNetListener()' is not used and parent activity does not implement 'NetCommFragmentListener' interface.");
            }
        }

        View v = inflater.inflate(R.layout.lib_sslconnection_manager, container, false);
        uiHelper = new NetworkUiHelper(v);

        titleView = v.findViewById(R.id.sslConnTitle);
        descriptionView = v.findViewById(R.id.sslConnDescription);

        Typeface typeFace = this.typeface;
        if (typeFace==null)
            typeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        titleView.setTypeface(typeFace);
        titleView.setTextColor(textColor);
        descriptionView.setTypeface(typeFace);
        descriptionView.setTextColor(textColor);

        resultImage = v.findViewById(R.id.sslConnResultImg);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();

        // A new task starts on onStart unless one is still running, so returning to the fragment
        // after the download ends repeats it.
        if (downloadTask == null || downloadTask.isCancelled()
                || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadTask = new DownloadTask(uiHelper, netListener);
            downloadTask.execute();
        }
    }

    /**
     * Asigna el diálogo a este fragmento
     * @param progressDialog Diálogo de progreso
     * @param isProgressTask Indica si la tarea muestra progreso real
     */
    public void setDialog(ProgressDialogUI progressDialog, boolean isProgressTask){
        this.progressDialog = progressDialog;
        this.determinateProgress = isProgressTask;
        this.setProgressBarEnabled(false);
    }

    /**
     * Activa o desactiva el uso de la barra de progreso
     * Si se desactivara la barra, se usará el ProgressDialogUI en tal caso
     * @param value Activamos o desactivamos la barra de progreso con textos
     */
    public void setProgressBarEnabled(boolean value){
        progressBarEnabled = value;
    }

    /**
     * Asigna el color para el texto
     *
     * @param color Hexadecimal del color (#FFFFFF o #FFF)
     */
    public void setTextColor(String color){
        setTextColor(Color.parseColor(color));
    }

    /**
     * Asigna el color para el texto (por defecto negro)
     *
     * @param color Color para el texto de este fragment
     */
    public void setTextColor(int color){
        textColor = color;
    }

    /**
     * Asigna el tipo de fuente para los textos de la interfaz
     *
     * @param typeFace TypeFace con los textos del Fragment
     */
    public void setTextTypeFace(Typeface typeFace){
        this.typeface = typeFace;
    }

    /**
     * Permite cancelar la descarga
     * @return Indica si se ha realizado con exito la cancelación
     */
    public boolean cancelNetworkTask(){
        // Returns true when no task was ever started, as there is nothing to cancel.
        return downloadTask==null || downloadTask.cancel(true);
    }

    /**
     * Evita que se muestre al usuario el error recibido por la librería.
     *
     * @param activate Mostramos o no el error por pantalla
     */
    public void setErrorStatusEnabled(boolean activate){
        this.errorStatusEnabled = activate;
    }

    /**
     * Asigna un listener para notificar el estado del procesamiento
     */
    public void setNetListener(NetCommFragmentListener netListener) {
        this.netListener = netListener;
    }

    final class NetworkUiHelper {
        private final Context context;
        private final Handler handler;
        ProgressBar progressBar;

        NetworkUiHelper(View v) {
            this.context = v.getContext();
            // Bound to the UI thread's looper because the helper is built in onCreateView.
            this.handler = new Handler();

            if (progressBarEnabled)
                progressBar = (ProgressBar) v.findViewById(R.id.progressRead);
        }

        /**
         * Oculta el progreso
         */
        final void hideProgress() {
            // Called from onPostExecute, which already runs on the UI thread, so no handler post
            // is needed.
            if (progressBarEnabled) {
                progressBar.setVisibility(View.GONE);
            }
            else {
                if (progressDialog != null) {
                    progressDialog.getProgressDialog().dismiss();
                }
            }
        }

        /**
         * Elimina los componentes de la interfaz que informan del resultado
         */
        final void hideResult(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setVisibility(View.GONE);
                    descriptionView.setVisibility(View.GONE);
                    // Resets the image to its neutral state so a later error never shows a
                    // leftover icon.
                    resultImage.setImageResource(R.drawable.checked_false);
                    resultImage.setVisibility(View.GONE);
                }
            });
        }

        public final Context getContext() {
            return context;
        }

        /**
         * Muestra el progreso de la descarga
         */
        final void showProgress(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBarEnabled){
                        progressBar.setVisibility(View.VISIBLE);
                        titleView.setText(getString(R.string.lib_netcomm_downloading));
                        titleView.setVisibility(View.VISIBLE);
                    }
                    else{
                        if (progressDialog!=null){
                            progressDialog.show();
                            // An indeterminate dialog keeps whatever title it already had.
                            if (determinateProgress){
                                progressDialog.setTitle(getString(R.string.lib_netcomm_downloading));
                                progressDialog.setProgress(0);
                            }
                        }
                    }
                }
            });
        }

        NetworkCommunicationFragment fragment(){
            return NetworkCommunicationFragment.this;
        }

        /**
         * Both title and msg may be null; UiUpdateRunnable receives them as given.
         */
        static void postStatus(final NetworkUiHelper h, final String title, final String msg){
            h.handler.post(new UiUpdateRunnable(h, title, msg));
        }
    }

    /**
     * Listener de la activity.
     */
    public interface NetCommFragmentListener {
        /**
         * Descarga un fichero.
         * @throws IOException Error en la descarga del fichero
         */
        void netConnDownload() throws IOException;

        /**
         * Terminado de procesar la parte de la descarga del fichero
         */
        void netConnDone(boolean error);
    }

    /**
     * AsyncTask en segundo plano para realizar la descarga
     */
    private static final class DownloadTask extends AsyncTask<Void, String, Void> {

        private final NetworkUiHelper uiHelper;
        private final NetCommFragmentListener listener;

        private String errorMessage = null;

        private DownloadTask(NetworkUiHelper uiHelper, NetCommFragmentListener listener) {
            this.uiHelper = uiHelper;
            this.listener = listener;
        }

        @Override
        protected final void onPreExecute() {
            this.uiHelper.showProgress();
        }

        @Override
        protected final Void doInBackground(Void... arg0) {
            try {
                // Posted through the handler because doInBackground runs off the UI thread.
                NetworkUiHelper.postStatus(uiHelper, uiHelper.getContext().getString(R.string.lib_netcomm_downloading), null);

                if (listener != null)
                    listener.netConnDownload();
            }
            // Capturamos cualquier error
            catch (Exception e) {
                // Any failure, including unchecked ones, is turned into a message; errorMessage
                // being non-null is the task's only error flag.
                errorMessage = uiHelper.getContext().getString(R.string.lib_netcomm_error) + System.lineSeparator();
                if (e.getMessage() != null){
                    // Known exception texts get a translated explanation; any other text is
                    // appended verbatim, and a null message leaves only the generic line.
                    if (e.getMessage().contains("Illegal character"))
                        errorMessage += uiHelper.getContext().getString(R.string.lib_netcomm_errorResult);
                    else if (e.getMessage().contains("Attempt"))
                        errorMessage += uiHelper.getContext().getString(R.string.lib_netcomm_errorTry);
                    else
                        errorMessage += e.getMessage();
                }
                logErrorMsg(errorMessage);
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {

            // ocultamos el diálogo
            uiHelper.hideProgress();

            // error
            if (errorMessage !=null) {
                // With error display off, the failure is still passed to the listener through
                // netConnDone(true).
                if (uiHelper.fragment().errorStatusEnabled) {
                    uiHelper.fragment().titleView.setText(R.string.lib_result_fail_title);
                    uiHelper.fragment().titleView.setVisibility(View.VISIBLE);

                    uiHelper.fragment().descriptionView.setText(errorMessage);
                    uiHelper.fragment().descriptionView.setVisibility(View.VISIBLE);

                    uiHelper.fragment().resultImage.setImageResource(R.drawable.warning_ico);
                    uiHelper.fragment().resultImage.setVisibility(View.VISIBLE);
                }
            }
            else {// ocultamos el resultado
                uiHelper.hideResult();
            }

            // Notificamos
            if (listener!=null)
                listener.netConnDone(errorMessage != null);
        }

        private void logErrorMsg(String msg){
            uiHelper.fragment().logger.log(msg);
        }
    }
}
