package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

/**
 * Runnable que muestra el di&aacute;logo para confirmar una firma.
 *
 */
final class SignatureDialogRunnable implements Runnable {

    final PasswordUI ps;
    final AlertDialog.Builder builder;
    final StringBuilder msgholder;
    final PasswordUI ius;

    /**
     * Inicializa el objecto runnable. Esta clase es intercio y debe
     * crearse normalmente desde <code>PasswordUI</code> o, en cualquier
     * caso por alguna clase del mismo paquete.
     */
    SignatureDialogRunnable(final PasswordUI ps, final AlertDialog.Builder builder, final StringBuilder msgholder, final PasswordUI ius) {
        this.ps = ps;
        this.builder = builder;
        this.msgholder = msgholder;
        this.ius = ius;
    }

    @Override
    public void run() {
        try {

            // Establece las propiedades del dialogo
            this.builder.setTitle(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_signature_title)).setMessage(this.msgholder).setCancelable(false)
            .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    synchronized (SignatureDialogRunnable.this.ius) {
                        // 0 means accept. It is written before notifyAll, under the same monitor
                        // the caller waits on.
                        SignatureDialogRunnable.this.ps.result = 0;
                        SignatureDialogRunnable.this.ius.notifyAll();
                    }

                }
            })
            .setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    synchronized (SignatureDialogRunnable.this.ius) {
                        // 1 means cancel.
                        SignatureDialogRunnable.this.ps.result = 1;
                        SignatureDialogRunnable.this.ius.notifyAll();
                    }

                }
            });

            // This runnable sets PasswordUI's shared dialog field, which the waiting thread later
            // dismisses.
            this.ps.dialog = this.builder.create();

            // Cambiamos el background si se ha definido uno
            if (PasswordUI.backgroundResource != -1) {
                this.ps.dialog.getWindow().setBackgroundDrawableResource(PasswordUI.backgroundResource);
            }

            // Centra el Dialog
            this.ps.dialog.getWindow().setGravity(Gravity.CENTER);
            this.ps.dialog.show();

        } catch (final CancelledOperationException e) {
            // Se ha cancelado la operaci&oacute;n solicitando la contrase&ntilde;a.
            this.ps.logger.report(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_error_signature_canceled) + e.getMessage());
        } catch (Error e) {
            // If an Error is caught here, no button ever notifies and showConfirmDialog stays
            // blocked.
            this.ps.logger.report(PasswordUI.appContext.getString(R.string.lib_psswd_dialog_error_signature_confirm) + e.getMessage());
        }

    }

}
