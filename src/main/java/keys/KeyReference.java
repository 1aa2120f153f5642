/*
 * Names one private key on the card by its path and label, and forwards each signing request to
 * the owning KeysCard, passing itself so the card can read the key path and the stored header. The
 * header starts empty and is copied on the way in and out, so no caller shares the array with this
 * object.
 */
package keys;

import card.KeyHandle;

import es.gob.ralmetro.card.CardFilePath;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;

/** Referencia a una clave privada de la tarjeta, descrita en su PrKDF. */
public final class KeyReference implements KeyHandle {

	private final KeysCard card;
	private final String id;
	private final CardFilePath path;
	private final String label;
	private final SignatureNotification notification;
	private byte[] header = new byte[0];

	public KeyReference(final KeysCard card, final String id, final CardFilePath path, final String label, final SignatureNotification notification) {
		this.card = card;
		this.id = id;
		this.path = path;
		this.label = label;
		this.notification = notification;
	}

	public CardFilePath getPath() { return this.path; }

	byte[] getHeader() { return this.header.clone(); }

	@Override
	public void setHeader(final byte[] header) {
		// A null header throws NullPointerException at the clone.
		this.header = header.clone();
	}

	@Override
	public SignatureNotification getNotification() {
		return this.notification;
	}

	@Override
	public byte[] sign(final byte[] data) throws IOException {
		return this.card.sign(data, this);
	}
}
