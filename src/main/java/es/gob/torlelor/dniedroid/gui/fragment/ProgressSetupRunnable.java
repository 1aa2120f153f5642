/*
 * Runnable that NfcUiHelper.setupProgress queues at NFC_TASK_INIT to prepare progress for a new
 * read. It shows any non-null title and message when text messages are enabled. It then sizes and
 * resets either the inline progress bar or the ProgressDialogUI. The size counts tasks of a fixed
 * weight, so later steps of 15 from ProgressIncrementRunnable fill the bar.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

final class ProgressSetupRunnable implements Runnable {

    final NFCCommunicationFragment.NfcUiHelper helper;
    final String title;
    final String message;

    ProgressSetupRunnable(NFCCommunicationFragment.NfcUiHelper helper, String title, String message){
        this.helper = helper;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        if (helper.fragment().textMessagesEnabled) {
            if (title != null) {
                helper.fragment().titleView.setText(title);
                helper.fragment().titleView.setVisibility(View.VISIBLE);
            }

            if (message != null){
                helper.fragment().descriptionView.setText(message);
                helper.fragment().descriptionView.setVisibility(View.VISIBLE);
            }
        }

        // There are two base tasks, plus five more when a final task listener is set, giving 2 or
        // 7 tasks.
        int tasks = (helper.fragment().finalTaskListener!=null ? 5 : 0) + 2;
        int taskSize = 15;

        if (helper.fragment().progressBarEnabled) {
            // The maximum is 2×15 = 30 without a final task listener or 7×15 = 105 with one, and
            // progress restarts at 0.
            helper.progressBar.setMax(tasks * taskSize);
            helper.progressBar.setVisibility(View.VISIBLE);
            helper.progressBar.setProgress(0);
        }
        else {
            if (helper.fragment().progressDialog != null) {
                helper.fragment().progressDialog.show();
                // This adds to the dialog's current maximum instead of replacing it, using the
                // dialog's own jump size. For example, with a jump size of 10 and 7 tasks, the
                // maximum grows by 70.
                helper.fragment().progressDialog.setMax(helper.fragment().progressDialog.getMaxSize() + (tasks * helper.fragment().progressDialog.getJumpSize()));
                if (title!=null)
                    helper.fragment().progressDialog.setTitle(title);
                if (message!=null)
                    helper.fragment().progressDialog.setMessage(message);
                helper.fragment().progressDialog.setProgress(0);
            }
        }
    }
}
