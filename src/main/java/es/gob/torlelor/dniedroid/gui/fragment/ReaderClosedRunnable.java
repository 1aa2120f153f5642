/*
 * Runnable that NfcUiHelper.showReaderClosed posts from onCreateView and on READER_CLOSE to show
 * the waiting state. It shows the process title and the reader-closed text when text messages are
 * enabled, hides the result image, and shows the grey card image with its animation.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

final class ReaderClosedRunnable implements Runnable {

    final NFCCommunicationFragment.NfcUiHelper helper;

    ReaderClosedRunnable(NFCCommunicationFragment.NfcUiHelper helper){
        this.helper = helper;
    }

    @Override
    public final void run() {

        // Unlike ReadingRunnable, the text views are left unchanged when messages are disabled.
        if (helper.fragment().textMessagesEnabled) {
            helper.fragment().titleView.setText(R.string.lib_process_title);
            helper.fragment().titleView.setVisibility(View.VISIBLE);

            helper.fragment().descriptionView.setText(R.string.lib_nfc_device_close);
            helper.fragment().descriptionView.setVisibility(View.VISIBLE);
        }

        helper.fragment().resultImage.setVisibility(View.GONE);

        helper.fragment().cardImage.setImageResource(R.drawable.dni30_grey_peq);
        helper.fragment().cardImage.setVisibility(View.VISIBLE);
        // The animation keeps running until ReadingRunnable or HideResultRunnable clears it.
        helper.fragment().cardImage.startAnimation(helper.fragment().cardAnimation);
    }
}
