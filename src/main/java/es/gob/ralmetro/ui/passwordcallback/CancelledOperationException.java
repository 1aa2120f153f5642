package es.gob.ralmetro.ui.passwordcallback;

/** El usuario ha cancelado la operación. */
public class CancelledOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can leave dialog code that has no throws clause.
	 */
	public CancelledOperationException() {
		super("Operación cancelada por el usuario"); //$NON-NLS-1$
	}
}
