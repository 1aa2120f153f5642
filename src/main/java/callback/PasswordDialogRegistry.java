package callback;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/** Registro del diálogo con el que la tarjeta pide el PIN. */
public final class PasswordDialogRegistry {

	/**
	 * There is one handler for the whole process. It is null until register is called, and get
	 * returns it as it is.
	 */
	private static DialogUIHandler dialogo = null;

	private PasswordDialogRegistry() { }

	public static void register(final DialogUIHandler handler) {
		dialogo = handler;
	}

	public static DialogUIHandler get() {
		return dialogo;
	}
}
