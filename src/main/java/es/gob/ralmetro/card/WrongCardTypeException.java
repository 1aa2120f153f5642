package es.gob.ralmetro.card;

import java.io.IOException;

/** La tarjeta no es del tipo esperado (TC-FNMT). */
public class WrongCardTypeException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is fixed and no cause is carried.
	 */
	public WrongCardTypeException() {
		super("La tarjeta no es una TC-FNMT"); //$NON-NLS-1$
	}
}
