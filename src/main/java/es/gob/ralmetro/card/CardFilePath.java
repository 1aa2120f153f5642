package es.gob.ralmetro.card;

import org.bouncycastle.util.encoders.Hex;

/** Ruta de un fichero de la tarjeta, dada en hexadecimal ("3F0050156004"). */
public final class CardFilePath {

	private final byte[] path;

	public CardFilePath(final String path) {
		// Two hex digits make one octet: "3F00" gives {0x3F, 0x00}.
		this.path = Hex.decode(path);
	}

	/** Ruta como octetos, identificador a identificador. */
	public byte[] getPath() {
		// Returns a copy so callers cannot change the stored path.
		return this.path.clone();
	}
}
