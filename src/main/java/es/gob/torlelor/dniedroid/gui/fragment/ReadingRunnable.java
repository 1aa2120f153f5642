/*
 * Runnable that NfcUiHelper.showReading posts at NFC_TASK_INIT to switch to the reading state. It
 * shows the process title and read message, or hides both text views when messages are disabled.
 * It also hides the result image and shows the dni30_peq card image without animation.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

final class ReadingRunnable implements Runnable {

    final NFCCommunicationFragment.NfcUiHelper helper;

    ReadingRunnable(NFCCommunicationFragment.NfcUiHelper helper){
        this.helper = helper;
    }

    @Override
    public final void run() {
        if (helper.fragment().textMessagesEnabled) {
            helper.fragment().titleView.setText(R.string.lib_process_title);
            helper.fragment().titleView.setVisibility(View.VISIBLE);

            helper.fragment().descriptionView.setText(R.string.lib_process_msg_read);
            helper.fragment().descriptionView.setVisibility(View.VISIBLE);
        }
        else {
            helper.fragment().titleView.setVisibility(View.GONE);
            helper.fragment().descriptionView.setVisibility(View.GONE);
        }

        helper.fragment().resultImage.setVisibility(View.GONE);

        // Stops the animation that ReaderClosedRunnable or HandleError started before the image is
        // swapped.
        helper.fragment().cardImage.clearAnimation();
        helper.fragment().cardImage.setImageResource(R.drawable.dni30_peq);
        helper.fragment().cardImage.setVisibility(View.VISIBLE);
    }
}
