package es.gob.ralmetro.card;

import java.io.IOException;

/** La tarjeta no es del tipo esperado (TC-FNMT). */
public class d_2 extends IOException {

	private static final long serialVersionUID = 1L;

	public d_2() {
		super("La tarjeta no es una TC-FNMT"); //$NON-NLS-1$
	}
}
