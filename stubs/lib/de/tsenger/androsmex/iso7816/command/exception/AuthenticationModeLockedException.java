/* Stand-in for androsmex's AuthenticationModeLockedException (see README): the card has locked the PIN. */
package de.tsenger.androsmex.iso7816.command.exception;

public class AuthenticationModeLockedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthenticationModeLockedException() {
		super("Método de autenticación bloqueado"); //$NON-NLS-1$
	}
}
