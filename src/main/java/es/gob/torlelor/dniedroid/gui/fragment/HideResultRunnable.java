/*
 * Runnable that NfcUiHelper.hideResult queues on the helper's Handler when NFC_TASK_FINISHED
 * arrives. It hides the fragment's title, description, result image and card image.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

final class HideResultRunnable implements Runnable {

    final NFCCommunicationFragment.NfcUiHelper helper;

    HideResultRunnable(NFCCommunicationFragment.NfcUiHelper helper){
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.fragment().titleView.setVisibility(View.GONE);
        helper.fragment().descriptionView.setVisibility(View.GONE);
        helper.fragment().resultImage.setVisibility(View.GONE);

        // Stops the animation that ReaderClosedRunnable or HandleError started on this image
        // before hiding it.
        helper.fragment().cardImage.clearAnimation();
        helper.fragment().cardImage.setVisibility(View.GONE);
    }
}
