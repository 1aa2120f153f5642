/*
 * Runnable that NfcUiHelper.postProgress queues for each progress update or status message. When
 * text messages are enabled, it writes any non-null title and message to the fragment's views. It
 * then advances either the inline progress bar by 15 or the ProgressDialogUI by one step. The step
 * of 15 matches the task size that ProgressSetupRunnable uses to set the bar's maximum.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

final class ProgressIncrementRunnable implements Runnable {

    final NFCCommunicationFragment.NfcUiHelper helper;
    final String title;
    final String message;
    /**
     * The constructor always sets this to false, so run increments the bar and never fills it.
     */
    final boolean complete;

    ProgressIncrementRunnable(NFCCommunicationFragment.NfcUiHelper helper, String title, String message){
        this.helper = helper;
        this.title = title;
        this.message = message;
        this.complete = false;
    }

    @Override
    public final void run() {
        // Each post creates a new instance, so this lock only covers one update. Separate updates
        // are ordered by the Handler's queue.
        synchronized (this) {
            if (helper.fragment().textMessagesEnabled) {
                if (title != null) {
                    helper.fragment().titleView.setText(title);
                    helper.fragment().titleView.setVisibility(View.VISIBLE);
                }

                if (message != null) {
                    helper.fragment().descriptionView.setText(message);
                    helper.fragment().descriptionView.setVisibility(View.VISIBLE);
                }
            }

            if (helper.fragment().progressBarEnabled) {
                // Shows the bar again if hideProgress had hidden it, so a late update makes it
                // visible.
                if (!helper.progressBar.isShown())
                    helper.progressBar.setVisibility(View.VISIBLE);

                if (complete)
                    helper.progressBar.setProgress(helper.progressBar.getMax());
                else
                    helper.progressBar.incrementProgressBy(15);
            } else {
                if (helper.fragment().progressDialog != null) {
                    // Calls show only when the dialog is not already showing, so repeated updates
                    // do not show it again.
                    if (!helper.fragment().progressDialog.isShowing()) {
                        helper.fragment().progressDialog.show();
                    }

                    if (title!=null)
                        helper.fragment().progressDialog.setTitle(title);

                    if (message!=null)
                        helper.fragment().progressDialog.setMessage(message);

                    helper.fragment().progressDialog.incrementProgress();
                }
            }
        }
    }
}
