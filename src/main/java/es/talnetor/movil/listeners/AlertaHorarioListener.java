/*
 * Click handler that opens a schedule notice dialog showing the message given at construction,
 * using the supplied FragmentManager.
 */
package es.talnetor.movil.listeners;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import es.talnetor.movil.dialogs.AvisoHorarioDialogFragment;

public class AlertaHorarioListener implements View.OnClickListener {
    FragmentManager mFM;
    String mMensaje;

    public AlertaHorarioListener(FragmentManager fm, String mensaje ) {
        mFM = fm;
        mMensaje = mensaje;
    }

    @Override
    public void onClick(View v) {
        AvisoHorarioDialogFragment newFragment = AvisoHorarioDialogFragment.newInstance(mMensaje);
        // Each click creates and shows a new dialog under the tag "dialog".
        newFragment.show(mFM, "dialog");
    }
}
