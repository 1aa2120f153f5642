package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

import callback.PasswordDialogRegistry;

/**
 * Clase para gestionar la petici&oacute;n de contrase&ntilde;a al usuario (PIN) de la tarjeta inteligente y la confirmaci&oacute;n de
 * firma. Con este objetivo se proveen ventanas de di&aacute;logo para ello.
 */
public final class PasswordUI extends BaseUI implements DialogUIHandler {

    /** Di&aacute;logo con los campos requeridos seg&uacute;n el caso. */
    AlertDialog dialog = null;

    /** Contrase&ntilde;a leida del di&aacute;logo. */
    private char[] cachedPassword = null;
    /** C&oacute;digo de resultado (0 aceptar, 1 cancelar). */
    int result = 1;

    private final boolean rememberPassword;

    /**
     * Construye el manejador de UI para el di&aacute;logo de contrase&ntilde;a
     * @param activity Actividad sobre la que se ejecuta la aplicaci&oacute;n.
     * @param remember Booleano para recordar la contrase&ntilde;a introducida por el usuario.
     */
    public PasswordUI(final Activity activity, boolean remember) {
        super("PasswordUI");
        appContext = activity;
        rememberPassword = remember;
    }

    /**
     * Obtiene el mensaje de contrase&ntilde;a
     * en base al n&uacute;mero de intentos restantes.
     * @param retries N&uacute;mero de intentos restantes
     * @return Mensaje de contrase&ntilde;a
     */
    static String getPasswordMessage(final int retries) {
        // A negative count means no limit is known and the generic prompt is shown. A count of 0
        // falls through to the "n tries" text.
        if (retries < 0) {
            return appContext.getString(R.string.lib_dni_password_msg);
        }
        if (retries == 1) {
            return appContext.getString(R.string.lib_dni_password_msg_one_left);
        }
        // Example: with retries = 3, every "#NUMBER" in the string is replaced by "3".
        return appContext.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", Integer.toString(retries));
    }

    /**
     * Establece el recurso que se usara como fondo de pantalla
     * de los dialogos de la interfaz.
     * @param id Id del recurso necesario
     */
    public static void setBackgroundResource(int id) {
        backgroundResource = id;
    }

    /**
     * Establece el manejador que va a gestionar la petición de contraseña del DNI
     *
     * @param handlerClass Clase de la que una instancia gestionara la petición.
     */
    public static void setPasswordDialog(final DialogUIHandler handlerClass) {
        PasswordDialogRegistry.register(handlerClass);
    }

    /** Establece el tema para el di&aacute;logo de consulta de PIN y firma.
     * @param style estilo de la ventana de di&aacute;logo.
     * @see android.R.style */
    public static void setTheme(final int style) {
        theme = style;
    }

    /** Muestra una ventana de di&aacute;logo en la que se solicita confirmaci&oacute;n de una firma.
     * @param message Mensaje.
     * @return C&oacute;digo de respuesta. */
    @Override
    public int showConfirmDialog(final String message) {

        final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(appContext) : new AlertDialog.Builder(appContext, theme);
        final StringBuilder msgholder = new StringBuilder().append(message);
        synchronized (this) {

            // The same instance is passed twice: once as the object to update and once as the
            // monitor to notify.
            appContext.runOnUiThread(new SignatureDialogRunnable(this, builder, msgholder, this));

            try {
                this.wait();
                // dialog is assigned by the runnable on the UI thread. If that runnable failed,
                // dialog stays null or keeps its previous value.
                dialog.dismiss();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            } catch (Exception ex) {
                throw new CancelledOperationException();
            }
            // result keeps its last value between calls. It starts at 1, meaning cancel, until a
            // button sets it.
            return result;
        }
    }

    /** Muestra una venta de di&aacute;logo en la que se solicita la contrase&ntilde;a con la que poder
     * acceder a la clave privada almacenada en el repositorio.
     * @param numRetries N&uacute;mero de intentos permitidos o -1 si no hay l&iacute;mite.
     * @return Contrase&ntilde;a leida. */
    @Override
    public char[] showPasswordDialog(final int numRetries) {

        // Si la contraseña se quiere recordar y ya tenemos una contraseña recordada se retorna esta
        final char[] resp;
        // The cached value is used only when numRetries is negative. A call that gives a retry
        // count always asks the user again.
        if (numRetries < 0 && this.rememberPassword && this.cachedPassword != null && this.cachedPassword.length > 0) {
            // Clones are returned and stored, so a caller that clears the array it receives does
            // not wipe the cache.
            resp = this.cachedPassword.clone();
        }
        // En otro caso solicitamos la contraseña
        else {
            final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(appContext) : new AlertDialog.Builder(appContext, theme);
            final LayoutInflater inflater = appContext.getLayoutInflater();
            final StringBuilder msgholder = new StringBuilder();

            synchronized (this) {
                appContext.runOnUiThread(new PasswordEntryRunnable(this, inflater, builder, numRetries, this, msgholder));

                try {
                    this.wait();
                    dialog.dismiss();
                    // An empty msgholder means the user cancelled, because the cancel button
                    // empties it.
                    resp = msgholder.toString().toCharArray();

                } catch (final InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }
        }
        // En el caso de que se quiera recordar la constraseña
        if (this.rememberPassword && resp != null && resp.length > 0) {
            cachedPassword = resp.clone();
            return resp;
        }
        if (resp != null && resp.length == 0) {
            // An empty input, whether from cancel or a blank OK, is turned into null and is never
            // cached.
            return null;
        }
        return resp;
    }
}
