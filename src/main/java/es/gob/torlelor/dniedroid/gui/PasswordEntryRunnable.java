/*
 * Builds and shows the PIN entry dialog on the UI thread for a PasswordUI caller that is blocked
 * in wait() on the ius monitor. The result goes back through the shared msgholder buffer. OK
 * replaces its contents with the typed text, while Cancel or any failure while building the dialog
 * empties it, and every path then calls notifyAll on ius. The created dialog is stored in
 * psui.dialog so the woken caller can dismiss it. PasswordUI passes itself as both psui and ius,
 * so the styling source and the lock are the same object.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.dniedroidfnmt.R;

/**
 * Runnable que muestra el di&aacute;logo para la introducci&oacute;n
 * del c&oacute;digo PIN de la tarjeta.
 *
 */
final class PasswordEntryRunnable implements Runnable {

    /**
     * Padre
     */
    final PasswordUI psui;
    /**
     * The inflater and builder are created by the caller thread from the static appContext and are
     * used only here, on the UI thread.
     */
    final LayoutInflater inflater;
    final AlertDialog.Builder builder;
    /**
     * The number of remaining attempts, which selects the prompt text; a negative value means no
     * count is shown.
     */
    final int numRetries;
    final PasswordUI ius;
    /**
     * A buffer shared with the waiting caller; it is only changed while holding the ius monitor.
     */
    final StringBuilder msgholder;

    /**
     * Inicializa el objecto runnable. Esta clase es intercio y debe
     * crearse normalmente desde <code>PasswordUI</code> o, en cualquier caso
     * por alguna clase del mismo paquete.
     */
    PasswordEntryRunnable(final PasswordUI psui, final LayoutInflater inflater, final AlertDialog.Builder builder, final int numRetries,
                          final PasswordUI ius, final StringBuilder msgholder) {
        this.psui = psui;
        this.inflater = inflater;
        this.builder = builder;
        this.numRetries = numRetries;
        this.ius = ius;
        this.msgholder = msgholder;
    }

    @Override
    public void run() {
        try {
            final View layout = this.inflater.inflate(R.layout.lib_password_entry, null);
            layout.setBackgroundColor(this.psui.backgroundColor);
            final EditText input = (EditText) layout.findViewById(R.id.password_edit);

            // Example: numRetries -1 gives the plain PIN message, 1 gives the "one left" message,
            // and 3 gives the n-tries message with #NUMBER replaced by "3". setCancelable(false)
            // stops back or outside taps from closing the dialog, so only the two buttons end the
            // wait.
            this.builder.setMessage(PasswordUI.getPasswordMessage(this.numRetries)).setCancelable(false).setPositiveButton(R.string.lib_dialog_ok,
                                                                                                       new DialogInterface.OnClickListener() {
                                                                                                           @Override
                                                                                                           public void onClick(final DialogInterface dialog, final int id) {
                                                                                                               synchronized (PasswordEntryRunnable.this.ius) {
                                                                                                                   // Cleared before appending so the buffer holds only
                                                                                                                   // this entry. The caller turns it into a char array,
                                                                                                                   // and an empty entry comes back from
                                                                                                                   // showPasswordDialog as null.
                                                                                                                   PasswordEntryRunnable.this.msgholder.delete(0, PasswordEntryRunnable.this.msgholder.length());
                                                                                                                   PasswordEntryRunnable.this.msgholder.append(input.getText().toString());
                                                                                                                   PasswordEntryRunnable.this.ius.notifyAll();
                                                                                                               }

                                                                                                           }
                                                                                                       }).setNegativeButton(R.string.lib_dialog_cancel,
                                                                                                               new DialogInterface.OnClickListener() {
                                                                                                                   @Override
                                                                                                                   public void onClick(final DialogInterface dialog, final int id) {
                                                                                                                       // Cancel leaves the buffer empty, which the caller
                                                                                                                       // treats the same as an empty PIN.
                                                                                                                       releaseWaiter();
                                                                                                                   }
                                                                                                               });

            final TextView passwordDescription = (TextView) layout.findViewById(R.id.password_view);
            final CheckBox passwordCheckbox = (CheckBox) layout.findViewById(R.id.checkBoxShow);
            final Typeface tf = this.psui.typeface != null ? this.psui.typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            passwordDescription.setTypeface(tf);
            passwordDescription.setTextColor(this.psui.textColor);
            input.setTypeface(tf);
            input.setTextColor(this.psui.textColor);
            passwordCheckbox.setTypeface(tf);
            passwordCheckbox.setTextColor(this.psui.textColor);
            // Para que aparezca el teclado
            input.requestFocus();

            // Establece la opcion del ckeckbox para mostrar el pin
            passwordCheckbox.setOnCheckedChangeListener(new PasswordVisibilityListener(input, passwordCheckbox));

            // Hay que establecer esto aqui debido a que incluimos elementos dentro del di√°logo.
            // Sino los botones no son visibles.
            this.builder.setView(layout);
            // create() has to come after setView. The result is published in psui.dialog so the
            // caller thread can dismiss it after waking.
            this.psui.dialog = this.builder.create();

            // Cambiamos el background si se ha definido uno.
            if (PasswordUI.backgroundResource != -1) {
                // backgroundResource is static in BaseUI; -1 means it is unset, and the theme's
                // window background is kept.
                this.psui.dialog.getWindow().setBackgroundDrawableResource(PasswordUI.backgroundResource);
            }
            // Centramos el Dialog
            this.psui.dialog.getWindow().setGravity(Gravity.CENTER);
            this.psui.dialog.show();

        } catch (final Exception e) {
            // Waking the caller here keeps it from waiting forever when the dialog cannot be
            // built; it receives an empty buffer, as on cancel.
            releaseWaiter();
            this.psui.logger.report(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_error_auth_exception) + e.getMessage());
        }
        catch (Error e) {
            releaseWaiter();
            this.psui.logger.report(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_error_auth_error) + e.getMessage());
        }
    }

    /** Deja el buffer vac&iacute;o y despierta al hilo que espera el PIN. */
    private void releaseWaiter() {
        // This is the same monitor that the caller waits on and that the OK listener uses, so the
        // buffer change and the wakeup are seen together.
        synchronized (this.ius) {
            this.msgholder.delete(0, this.msgholder.length());
            this.ius.notifyAll();
        }
    }

}
