package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** La tarjeta ha rechazado el CAN (o no se ha dado ninguno). */
public class InvalidCanException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Also built with no cause when the CAN list is empty.
	 */
	public InvalidCanException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
