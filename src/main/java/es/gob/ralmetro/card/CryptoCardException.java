package es.gob.ralmetro.card;

import java.io.IOException;

/** Error en una operación criptográfica de la tarjeta. */
public class CryptoCardException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying cause so the card failure can be traced.
	 */
	public CryptoCardException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
