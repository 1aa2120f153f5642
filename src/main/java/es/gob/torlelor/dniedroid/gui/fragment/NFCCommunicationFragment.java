package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify;
import logging.ErrorReporter;

/**
 * Fragment para la comunicación NFC
 */

@Deprecated
public final class NFCCommunicationFragment extends NFCCommReaderFragment implements SignatureNotification {

    /**
     * Created in onCreateView; every UI update goes through its handler, so updateInfo and
     * doNotify must not be called before the view exists.
     */
    private NfcUiHelper uiHelper = null;
    private int textColor = Color.BLACK;
    private Typeface typeface = null;

    TextView titleView = null;
    TextView descriptionView = null;
    ImageView resultImage = null;
    ImageView cardImage = null;
    Animation cardAnimation = null;

    ProgressDialogUI progressDialog = null;
    /**
     * When true and no title or description is given, updateInfo falls back to the default
     * resource strings; when false those texts stay null and the views are hidden or left
     * unchanged.
     */
    private boolean hasDialog = false;
    boolean progressBarEnabled = true;
    boolean textMessagesEnabled = true;


    /**
     * Runs directly on the calling thread, not through the handler, so it must be called from the
     * UI thread. A null errMsg or error hides the matching view instead of showing empty text.
     */
    public void HandleError(final String errMsg, final String error){
        // para la barra de progreso
        if (progressDialog!=null && progressDialog.isShowing())
            progressDialog.getProgressDialog().dismiss();

        if (errMsg !=null) {
            titleView.setText(errMsg);
            titleView.setVisibility(View.VISIBLE);
        }
        else{
            titleView.setVisibility(View.GONE);
        }

        resultImage.setVisibility(View.VISIBLE);

        if (error!=null){
            descriptionView.setText(error);
            descriptionView.setVisibility(View.VISIBLE);
        }
        else
            descriptionView.setVisibility(View.GONE);

        // Returns the card to the grey animated state also used when the reader is closed.
        cardImage.setImageResource(R.drawable.dni30_grey_peq);
        cardImage.setVisibility(View.VISIBLE);
        cardImage.startAnimation(cardAnimation);
    }

    @Override
    public void doNotify(sign_callback_notify state){
        String statusMessage = null;
        switch (state){
            case SIGNATURE_INIT:
                statusMessage = getString(R.string.lib_sign_process_init);
                break;
            case SIGNATURE_UPDATE:
                statusMessage = getString(R.string.lib_sign_process_update);
                break;
            case SIGNATURE_START:
                statusMessage = getString(R.string.lib_sign_process_start);
                break;
            case SIGNATURE_DONE:
                statusMessage = getString(R.string.lib_sign_process_done);
                break;
            default:
                break;
        }
        // Unknown states leave statusMessage null, which only advances the progress without
        // changing the description text.
        NfcUiHelper.postMessage(uiHelper, statusMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        new ErrorReporter("NFCCommunicationFragment");

        View v = inflater.inflate(R.layout.lib_nfc_communication, container, false);
        // The helper reads progressBarEnabled when it is built, so setDialog or
        // setProgressBarEnabled must be called before the view is created for the dialog mode to
        // take effect.
        uiHelper = new NfcUiHelper(v);

        titleView = v.findViewById(R.id.nfcCommTitle);
        descriptionView = v.findViewById(R.id.nfcCommDescription);

        Typeface typeFace = this.typeface;
        if (typeFace==null)
            typeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        titleView.setTypeface(typeFace);
        titleView.setTextColor(textColor);
        descriptionView.setTypeface(typeFace);
        descriptionView.setTextColor(textColor);

        resultImage = v.findViewById(R.id.nfcCommResultImg);
        cardImage = v.findViewById(R.id.dnieImg);

        // Loaded here because showReaderClosed, HandleError and ReaderClosedRunnable all start
        // this animation and need it non-null.
        cardAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dnie30_grey);

        NfcUiHelper.showReaderClosed(uiHelper);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Asigna el diálogo a este fragmento
     * @param progressDialog Diálogo de progreso
     * @param hasDialog Usaremos un diálogo
     * @param textMessages Si el diálogo tiene textos
     */
    public void setDialog(ProgressDialogUI progressDialog, boolean hasDialog, boolean textMessages){
        this.progressDialog = progressDialog;
        this.hasDialog = hasDialog;
        // Supplying a dialog always switches progress reporting from the inline bar to the dialog.
        this.setProgressBarEnabled(false);
        showTextMessages(textMessages);
    }

    /**
     * Asigna el dialogo a este fragmento
     * @param progressDialog Diálogo de progreso
     * @param hasDialog si este fragmento tiene Dialogo
     */
    public void setDialog(ProgressDialogUI progressDialog, boolean hasDialog){
        this.progressDialog = progressDialog;
        this.hasDialog = hasDialog;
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
     * Actualiza correctamente la información de la NFC Activity
     * @param notification Indica el canal al que informar
     */
    public void updateInfo(NFC_callback_notify notification){
        updateInfo(notification, null);
    }

    /**
     * Actualiza correctamente la información de la NFC Activity
     * @param notification Indica el canal al que informar
     * @param message Mensaje a mostrar (no el título)
     */
    public void updateInfo(NFC_callback_notify notification, String message){
        updateInfo(notification, null, message);
    }

    /**
     * Actualiza correctamente la información de la NFC Activity
     * @param notification Indica el canal al que informar
     * @param title Titulo del resultado
     * @param description Mensaje con el resultado
     */
    public void updateInfo(NFC_callback_notify notification, String title, String description){
        switch (notification){
            case NFC_TASK_INIT:
                NfcUiHelper.showReading(uiHelper);

                // An explicit title wins; without one, the default title is used only in dialog
                // mode, otherwise null keeps the current title.
                NfcUiHelper.setupProgress(uiHelper, title==null
                        ? hasDialog ? getString(R.string.lib_process_title) : null
                        : title, description);
                break;
            case NFC_TASK_UPDATE:
                // actualizamos la información
                NfcUiHelper.updateProgress(uiHelper, title, description);
                break;
            case NFC_TASK_DONE:
                // hideProgress touches views directly instead of posting, so NFC_TASK_DONE and
                // FINAL_TASK_DONE must arrive on the UI thread.
                NfcUiHelper.hideProgress(uiHelper);
                break;
            case FINAL_TASK_INIT:
                uiHelper.postProgress(title==null
                        ? hasDialog ? getString(R.string.lib_final_process) : null
                        : title, description);
                break;
            case FINAL_TASK_DONE:
                NfcUiHelper.hideProgress(uiHelper);
                break;
            case ENABLE_NFC_READER:
                NfcUiHelper.showNfcDisabled(uiHelper);
                break;
            case READER_CLOSE:
                NfcUiHelper.showReaderClosed(uiHelper);
                break;
            case NFC_TASK_FINISHED:
                // ocultamos el resultado
                NfcUiHelper.hideResult(uiHelper);
                break;
            case ERROR:
                if (description!=null){
                    // The library reports a locked PIN with this literal code, which is replaced
                    // by a readable message before display.
                    if (description.equalsIgnoreCase("DNI_PASSWORD_ERROR_PIN_LOCKED")) {
                        description = getString(R.string.lib_dni_password_error_pin_locked);
                    }
                }

                HandleError(title==null ? hasDialog ? getString(R.string.lib_result_fail_title) : null : title,
                        description==null ? hasDialog ? getString(R.string.lib_result_fail_description) : null : description);
                break;
        }
    }

    /** Asigna el color para el texto
     *
     * @param color Hexadecimal del color (#FFFFFF o #FFF)
     */
    public void setTextColor(String color){
        setTextColor(Color.parseColor(color));
    }

    /**
     * Asigna el color para el texto (por defecto negro).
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
     * Activa o desactiva los textos de estado.
     *
     * @param activate Indica si se desea que se muestren o no los textos de estado
     */
    public void showTextMessages(boolean activate){
        textMessagesEnabled = activate;
    }

    final class NfcUiHelper {
        final Context context;
        private final Handler handler;
        ProgressBar progressBar;

        /**
         * Handler() binds to the looper of the creating thread, here the UI thread inside
         * onCreateView, so posted runnables run on the UI thread.
         */
        private NfcUiHelper(View v) {
            this.context = v.getContext();
            this.handler = new Handler();

            // progressBar stays null in dialog mode; every access to it is guarded by
            // progressBarEnabled, which must not change after this point.
            if (progressBarEnabled)
                progressBar = (ProgressBar) v.findViewById(R.id.progressRead);
        }

        /**
         * Muestra cuando el lector está cerrado.
         * @param h Helper para acceder a las UI
         */
        static void showReaderClosed(NfcUiHelper h) {
            h.handler.post(new ReaderClosedRunnable(h));
        }

        /**
         * Muestra cuando el dispositivo NFC esta desactivado.
         * @param h Helper para acceder a las UI
         */
        static void showNfcDisabled(final NfcUiHelper h) {
            h.handler.post(new NfcDisabledDialogRunnable(h));
        }

        /**
         * Muestra cuando el dispositivo está listo.
         * @param h Helper para acceder a las UI
         */
        static void showReading(NfcUiHelper h){
            h.handler.post(new ReadingRunnable(h));
        }

        /**
         * Oculta el progreso
         * @param h Helper para acceder a las UI
         */
        static void hideProgress(NfcUiHelper h) {
            if (h.fragment().progressBarEnabled) {
                // Fills the bar before hiding it so it never disappears partly complete.
                h.progressBar.setProgress(h.progressBar.getMax());
                h.progressBar.setVisibility(View.GONE);
            }
            else {
                if (h.fragment().progressDialog != null) {
                    h.fragment().progressDialog.getProgressDialog().dismiss();
                }
            }
        }

        /**
         * Elimina los componentes de la interfaz que informan del resultado.
         * @param h Helper para acceder a las UI
         */
        static void hideResult(NfcUiHelper h){
            h.handler.post(new HideResultRunnable(h));
        }

        /**
         * Termina de asignar los valores a la barra de progreso.
         * @param h Helper para acceder a las UI
         * @param operation Operación en curso
         * @param msg Mensaje con la información en curso
         */
        static void setupProgress(NfcUiHelper h, final String operation, final String msg){
            h.handler.post(new ProgressSetupRunnable(h, operation, msg));
        }

        /**
         * Actualiza la información de progreso de la barra.
         * @param h Helper para acceder a las UI
         * @param operation Operación en curso
         * @param msg Mensaje con la información en curso
         */
        static void updateProgress(NfcUiHelper h, final String operation, final String msg){
            h.postProgress(operation, msg);
        }

        /**
         * Actualiza el mensaje informativo.
         * @param h Helper para acceder a las UI
         * @param msg Mensaje con la información en curso
         */
        static void postMessage(NfcUiHelper h, final String msg){
            // A null operation leaves the title unchanged and updates only the message.
            h.postProgress(null, msg);
        }

        private void postProgress(final String operation, final String msg){
            this.handler.post(new ProgressIncrementRunnable(this, operation, msg));
        }

        NFCCommunicationFragment fragment(){
            return NFCCommunicationFragment.this;
        }
    }
}
