/* Stand-in for androsmex's AuthenticationFailedException (see README): the card refused the PIN. */
package de.tsenger.androsmex.iso7816.command.exception;

public class AuthenticationFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int retriesLeft;

	public AuthenticationFailedException(final int retriesLeft) {
		super("Autenticación fallida, intentos restantes: " + retriesLeft); //$NON-NLS-1$
		this.retriesLeft = retriesLeft;
	}

	public int getRetriesLeft() { return this.retriesLeft; }
}
