package es.gob.ralmetro.jse.provider.asymmetric.rsa;

import keys.CardPrivateKey;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import card.KeyHandle;

/** Clave privada DNIe para firmar con RSA. */
public final class DnieRSAPrivateKey extends CardPrivateKey implements RSAPrivateKey {

	/**
	 * These two headers are chosen by selectHeader: 1 sets noneHeader and 2 sets defaultHeader.
	 */
	private final static byte[] noneHeader = { (byte) 0xFF, (byte) 0x14, 0x01, 0x00 };

	private final static byte[] defaultHeader = { (byte) 0xFF, (byte) 0x14, 0x02, 0x00 };

	private final BigInteger modulus;

	protected SignatureNotification notification = null;

	/** Construye la clave privada del DNIe.
	 * @param kh Manejador al DNIe.
	 * @param pubKey Clave p&uacute;blica asociada. */
	public DnieRSAPrivateKey(final KeyHandle kh, final RSAPublicKey pubKey) {
		super(kh);

		// Establecemos la cabecera por defecto.
		// Se cambia al seleccionar el algoritmo de firma
		kh.setHeader(defaultHeader);

		this.modulus = pubKey.getModulus();

		// This may be null, and callers check for null before notifying.
		this.notification = kh.getNotification();
	}

	/** Selecciona la cabecera del algoritmo de firma.
	 * @param algo Algoritmo de firma (1 sin cabecera por defecto, 2 por defecto). */
	protected final void selectHeader(final int algo) {
		// Values other than 1 or 2 leave the current header unchanged.
		if (algo == 1) {
			keyHandle.setHeader(noneHeader);
			return;
		}
		if (algo == 2) {
			keyHandle.setHeader(defaultHeader);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getAlgorithm() {
		return "RSA"; //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public BigInteger getModulus() {
		return this.modulus;
	}

	/** {@inheritDoc} */
	@Override
	public BigInteger getPrivateExponent() {
		// The private exponent is not available from this object.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String getFormat() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getEncoded() {
		return null;
	}

}
