/*
 * Shows modal Android dialogs that let the user pick one of the card's certificates, or that tell
 * the user none exist, and makes the calling thread wait for the answer. Each public method takes
 * this instance's monitor, posts a Runnable that builds and shows the dialog on the UI thread, and
 * then calls wait(). The button or list-item listeners take the same monitor, store any choice in
 * selectedIndex and call notifyAll. The woken thread then dismisses the shared dialog field and
 * returns. Because the caller blocks, these methods are meant to run off the UI thread, which has
 * to deliver the clicks.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** Interfaz gr&aacute;fica para seleccionar una clave privada del DNIe mostrando el Subject de
 * cada una de ellas. */
public final class CertificateUI extends BaseUI {

    /**
     * Written on the UI thread when the dialog is created, and read by the waiting thread to
     * dismiss it after it wakes.
     */
    private AlertDialog dialog = null;

    /** Construye el manejador de UI para la selecci&oacute;n de certificados.
     * @param activity Actividad sobre la que se ejecuta la aplicación.
     */
    public CertificateUI(final Activity activity) {
        super("CertificateUI");
        // appContext is static in BaseUI, so this also replaces the Activity used by every other
        // BaseUI subclass.
        appContext = activity;
        selectedIndex = -1;
    }

    /** &Iacute;ndice del elemento seleccionado por el usuario. */
    private int selectedIndex;

    /** Muestra una advertencia de que no existen certificados de usuario. */
    public void noCertificateAvailableAlert() {
        // A theme of -1 means none has been set, so the builder uses the Activity's default theme;
        // otherwise the configured android.R.style id is passed.
        final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(appContext) : new AlertDialog.Builder(appContext, theme);
        // The lock is taken before posting. The listeners also synchronize on this instance, so
        // they cannot notify until wait() below has released the monitor.
        synchronized (this) {
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        builder.setTitle(appContext.getString(R.string.lib_certificate_dialog_no_available_title // Titulo
                        )).setMessage(appContext.getString(R.string.lib_certificate_dialog_no_available_description) // descipcion
                        ).setIcon(R.drawable.alert_dialog_icon) //Icono de error
                        .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() { // Boton positivo
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                synchronized (CertificateUI.this) {
                                    // Only wakes the waiting thread; this alert has no value to
                                    // return.
                                    CertificateUI.this.notifyAll();
                                }
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                    } catch (Error e) {
                        // The localized template receives the error text through String.format, so
                        // it is expected to hold a format placeholder.
                        logger.report(String.format(appContext.getString(R.string.lib_certificate_dialog_error_no_available_exception), e.getMessage()));
                    }
                }
            });

            try {
                this.wait();
                // Runs after a listener has notified, and dismisses the dialog that the UI thread
                // stored in the shared field.
                dialog.dismiss();
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, so the method declares no checked
                // exception.
                throw new RuntimeException(e);
            }
        }
    }

    /** Muestra una lista seleccionable de los certificados instalados en el almac&eacute;n.
     * @param certs Certificados disponibles.
     * @return &Iacute;ndice del certificado seleccionado por el usuario. */
    public int showCertificateSelectionDialog(final X509Certificate[] certs) {

        final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(appContext) : new AlertDialog.Builder(appContext, theme);
        final LayoutInflater inflater = appContext.getLayoutInflater();
        synchronized (this) {
            selectedIndex = -1;
            appContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Establece las propiedades del dialogo
                        builder.setTitle(appContext.getString(R.string.lib_certificate_dialog_select))
                                .setIcon(R.drawable.key_icon)
                                .setCancelable(false);

                        // Inflated with a null parent because the view is handed to the builder
                        // through setView rather than attached to an existing hierarchy.
                        final View layout = inflater.inflate(R.layout.lib_certificate_selection, null);
                        final ListView lv = (ListView) layout.findViewById(R.id.certificateList);
                        // The adapter is backed by the same certs array, so a clicked row's
                        // position is directly the index into certs that is returned to the
                        // caller.
                        lv.setAdapter(new CertificateAdapter(appContext, certs));
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                synchronized (CertificateUI.this) {
                                    // Example: with three certificates, tapping the second row
                                    // stores 1 and wakes the caller.
                                    selectedIndex = position;
                                    CertificateUI.this.notifyAll();
                                }
                            }
                        });
                        //Establece accion boton Cancelar
                        builder.setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (CertificateUI.this) {
                                    CertificateUI.this.notifyAll();
                                }
                            }
                        });

                        // objeto que muestra el menu de opciones
                        builder.setView(layout);
                        dialog = builder.create();
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    } catch (Error e) {
                        // Unlike the no-certificate alert, this prefix string is joined to the
                        // message by concatenation instead of being formatted.
                        logger.report(appContext.getString(R.string.lib_certificate_dialog_error_select_exception) + e.getMessage());
                    }
                }
            });

            try {
                this.wait();
                dialog.dismiss();
                // On cancel this returns -1, because the index is reset before each dialog is
                // shown.
                return this.selectedIndex;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Elemento de la lista para la selecci&oacute;n de Certificados. */
    private final class CertificateAdapter extends ArrayAdapter<X509Certificate> {

        private final Activity activity;
        private final X509Certificate[] certificates;

        /**
         * The context is cast to Activity so that getView can use its LayoutInflater; the caller
         * passes appContext, which is an Activity.
         */
        public CertificateAdapter(final Context context, final X509Certificate[] objects) {
            super(context, 0, objects);
            this.activity = (Activity) context;
            this.certificates = objects;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            view = inflater.inflate(R.layout.lib_certificate_item, null);
            // Colors and typeface come from the enclosing CertificateUI's BaseUI fields and are
            // read each time a row is built, so setters called before the dialog shows apply to
            // every row.
            view.setBackgroundColor(backgroundColor);
            final TextView textView = (TextView) view.findViewById(R.id.certItem);
            final TextView descriptionView = (TextView) view.findViewById(R.id.certDescription);
            // Without a configured typeface, the rows use a normal-weight sans serif face.
            Typeface tf = typeface != null ? typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            textView.setTypeface(tf);
            textView.setTextColor(textColor);
            descriptionView.setTypeface(tf);
            descriptionView.setTextColor(textColor);
            final X509Certificate cert = this.certificates[position];
            // Example: the subject string "CN=Example (FIRMA), C=ES" is parsed into an X500Name.
            // The first value of the first CN, "Example (FIRMA)", becomes the row title, and the
            // full subject string becomes the description. Each subject is expected to carry a CN.
            final X500Name name = new X500Name(cert.getSubjectDN().toString());
            textView.setText(IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
            descriptionView.setText(this.certificates[position].getSubjectDN().toString());
            return view;
        }
    }
}
