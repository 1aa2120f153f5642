package es.gob.ralmetro.jse.provider.asymmetric.ec;

import keys.CardPrivateKey;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import card.KeyHandle;

/** Clave privada DNIe para firmar con ECDSA. */
public class DnieECPrivateKey extends CardPrivateKey implements ECPrivateKey {

	/**
	 * This header is written to the key handle when the key is constructed, and the signing class
	 * does not change it later.
	 */
	private final static byte[] prefix = { (byte) 0xFF, (byte) 0x14, 0x08, 0x00 };

	final private ECParameterSpec params;

	protected SignatureNotification notification;

	/** Construye la clave privada del DNIe.
	 * @param kh Manejador al DNIe.
	 * @param pubKey Clave p&uacute;blica asociada. */
	public DnieECPrivateKey(final KeyHandle kh, final ECPublicKey pubKey) {
		super(kh);

		// selecionar identificador para firma ecdsa
		kh.setHeader(prefix);

		// Only the public key's curve parameters are kept; they are used to size the hash before
		// signing.
		this.params = pubKey.getParams();

		// This may be null, and every caller checks for null before notifying.
		this.notification = kh.getNotification();
	}

	/** {@inheritDoc} */
	@Override
	public String getAlgorithm() {
		return "EC"; //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getEncoded() {
		// The private value cannot be obtained from this object, so an empty encoding is returned.
		return new byte[0];
	}

	/** {@inheritDoc} */
	@Override
	public ECParameterSpec getParams() {
		return this.params;
	}

	/** {@inheritDoc} */
	@Override
	public BigInteger getS() {
		// The private scalar is not available from this object.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String getFormat() {
		return null;
	}

}
