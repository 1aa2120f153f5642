/*
 * Exposes the private-key entries of a PrKDF by index, where a valid index runs from 0 to
 * getKeyCount() minus one.
 */
package pkcs15;

/** PrKDF: las claves privadas de la tarjeta. */
public final class KeyFileData extends Pkcs15Objects {

	public KeyFileData(final byte[] encoded) {
		super(encoded);
	}

	public int getKeyCount() { return count(); }

	public String getKeyLabel(final int i) { return label(i); }

	public String getKeyIdentifier(final int i) { return identifier(i); }

	public String getKeyPath(final int i) { return path(i); }
}
