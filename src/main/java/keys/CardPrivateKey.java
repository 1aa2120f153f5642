package keys;

import card.KeyHandle;

import java.io.IOException;
import java.security.PrivateKey;

/** Clave privada que no sale de la tarjeta: firmar es pedírselo a la tarjeta. */
public abstract class CardPrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	/**
	 * transient: after deserialization the handle is null and the key cannot sign.
	 */
	protected final transient KeyHandle keyHandle;

	protected CardPrivateKey(final KeyHandle keyHandle) {
		this.keyHandle = keyHandle;
	}

	/** Firma en la tarjeta los datos (el resumen, o los datos tal cual sin resumen). */
	public byte[] sign(final byte[] data) throws IOException {
		return this.keyHandle.sign(data);
	}
}
