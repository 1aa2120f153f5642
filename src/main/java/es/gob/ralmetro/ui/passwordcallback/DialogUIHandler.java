package es.gob.ralmetro.ui.passwordcallback;

/** Diálogos con el usuario que necesitan las operaciones con la tarjeta. */
public interface DialogUIHandler {

	/** Pide confirmación; 0 si el usuario acepta, 1 si cancela. */
	int showConfirmDialog(String message);

	/** Pide el PIN; {@code retries} son los intentos que quedan (-1 si no se sabe). */
	char[] showPasswordDialog(int retries);
}
