/*
 * Checked error for card operations; as a subclass of IOException, it passes through any method
 * declared to throw IOException.
 */
package operations;

import java.io.IOException;

/** Error en una operación con la tarjeta. */
public class CardOperationException extends IOException {

	private static final long serialVersionUID = 1L;

	public CardOperationException(final String message) {
		super(message);
	}

	public CardOperationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
