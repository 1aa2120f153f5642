package access;

import java.io.IOException;

/** Error al acceder a la tarjeta con un mecanismo de autenticación. */
public class CardAccessException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException so card-access failures reach callers through the same catch as other
	 * card I/O errors.
	 */
	public CardAccessException(final String message) {
		super(message);
	}
}
