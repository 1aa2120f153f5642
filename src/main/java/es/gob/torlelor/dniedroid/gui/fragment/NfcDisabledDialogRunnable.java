/*
 * Builds and shows the alert that NfcUiHelper.showNfcDisabled posts when the fragment receives
 * ENABLE_NFC_READER. Its positive button opens the system wireless settings, and its negative
 * button cancels the dialog and passes a back press to the hosting activity.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import es.dniedroidfnmt.R;

final class NfcDisabledDialogRunnable implements Runnable {
    final NFCCommunicationFragment.NfcUiHelper helper;

    NfcDisabledDialogRunnable(NFCCommunicationFragment.NfcUiHelper helper){
        this.helper = helper;
    }

    @Override
    public final void run(){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(helper.context);
        // Because the dialog is not cancelable, the back key and outside touches do not close it,
        // so the user has to choose one of the two buttons.
        alertDialog.setMessage(helper.fragment().getString(R.string.lib_nfc_disabled_warn))
                .setCancelable(false);
        alertDialog.setPositiveButton(helper.fragment().getString(R.string.lib_nfc_configuration), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens the wireless settings screen, where NFC can be switched on.
                Intent callGPSSettingIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS );
                helper.fragment().startActivity(callGPSSettingIntent);
            }
        });
        alertDialog.setNegativeButton(helper.fragment().getString(R.string.lib_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Passes the cancel on to the hosting activity as a back press, which needs the
                // fragment to still be attached.
                helper.fragment().getActivity().onBackPressed();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
