/*
 * Pushes a title and message into the owning fragment's progress UI, using either its inline views
 * with a progress bar or its progress dialog, depending on the fragment's progressBarEnabled flag.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * Actualiza la interfaz de usuario para indicar el progreso.
 */
final class UiUpdateRunnable implements Runnable {

	private final String title;
	private final String message;

	final NetworkCommunicationFragment.NetworkUiHelper owner;

	UiUpdateRunnable(final NetworkCommunicationFragment.NetworkUiHelper parent, final String titleString, final String message) {
		this.owner = parent;
		this.title = titleString;
		this.message = message;
	}

	@Override
	public void run() {
		if (owner.fragment().progressBarEnabled) {
			// A null title or message leaves the current inline text and its visibility unchanged.
			if (this.title != null) {
				owner.fragment().titleView.setText(this.title);
				owner.fragment().titleView.setVisibility(View.VISIBLE);
			}
			if (this.message != null) {
				owner.fragment().descriptionView.setText(this.message);
				owner.fragment().descriptionView.setVisibility(View.VISIBLE);
			}
			if (!owner.progressBar.isShown()) owner.progressBar.setVisibility(View.VISIBLE);
		} else {
			if (owner.fragment().progressDialog != null) {
				if (!owner.fragment().progressDialog.isShowing()) {
					owner.fragment().progressDialog.show();
				}
				// The dialog text changes only for determinate progress; there the message is set
				// even when null, while a null title keeps the previous one.
				if (owner.fragment().determinateProgress) {
					if (this.title != null) owner.fragment().progressDialog.setTitle(this.title);
					owner.fragment().progressDialog.setMessage(this.message);
				}
			}
		}
	}
}
