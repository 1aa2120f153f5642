package es.gob.torlelor.dniedroid.gui;

/** Recibe los avisos de cada paso de una firma con la tarjeta. */
public interface SignatureNotification {

	/**
	 * Passed to doNotify to mark the stage a signature has reached.
	 */
	enum sign_callback_notify { SIGNATURE_INIT, SIGNATURE_UPDATE, SIGNATURE_START, SIGNATURE_DONE }

	void doNotify(sign_callback_notify option);
}
