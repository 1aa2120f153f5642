package verification;

import operations.CardOperationException;

/** Error al verificar un certificado o una cadena de certificados. */
public class VerificationException extends CardOperationException {

	/**
	 * Exceptions are Serializable, and the fixed version keeps serialized forms compatible while
	 * the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public VerificationException(final String message) {
		super(message);
	}

	public VerificationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
