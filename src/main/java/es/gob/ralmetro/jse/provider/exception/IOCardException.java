package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** Error de comunicación con la tarjeta (tarjeta retirada, respuesta inesperada). */
public class IOCardException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * cause may be null, as when the NFC tag lacks ISO-DEP.
	 */
	public IOCardException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
