package es.gob.ralmetro.jse.provider.asymmetric.rsa;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.jse.provider.DnieProvider;

import digest.Digester;
import logging.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/** Implementaci&oacute;n de firma RSA con la clave privada del DNIe.
 * La verificaci&oacute;n se delega en otro proveedor instalado (BC si el
 * predeterminado es el del DNIe).
 * Esta clase es abstracta para que cada subclase
 * fije el algoritmo de hash asociado. */
abstract class DnieRSAPSSSignatureSpi extends SignatureSpi {

	private static final ErrorReporter logger = new ErrorReporter("DnieRSAPSSSignatureSpi");

	/** {@inheritDoc} */
	@Override
	protected final Object engineGetParameter(final String param) {
		// No parameters are supported, so any access fails.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineInitSign(final PrivateKey key) throws InvalidKeyException {

		if (key == null) {
			throw new InvalidKeyException("La clave proporcionada es nula"); //$NON-NLS-1$
		}
		if (!(key instanceof DnieRSAPrivateKey)) {
			throw new InvalidKeyException(
				"La clave proporcionada no es instancia de " + key.getClass().getName() //$NON-NLS-1$
			);
		}
		this.privateKey = (DnieRSAPrivateKey) key;
		// Every signing init sets the header on the shared key handle, overwriting any header set
		// before: 1 (data signed as given) for NONEwithRSA, 2 (a digest) otherwise.
		this.privateKey.selectHeader(this.digestId == 1 ? 1 : 2);

		// This drops data left from an earlier operation.
		this.buffer.reset();

		if (this.privateKey.notification != null)
			this.privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_INIT);

	}

	/** {@inheritDoc} */
	@Override
	protected final void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {

		this.buffer.reset();
		try {
			// Verification is delegated to the same algorithm name in another provider. BC is
			// forced when the default provider is this one, so that the call does not loop back
			// here.
			this.verifier = Signature.getInstance(this.algorithmName);
			try {
				if (this.verifier.getProvider() instanceof DnieProvider) {
					this.verifier = Signature.getInstance(this.algorithmName, "BC"); //$NON-NLS-1$
				}
			}
			catch (final java.security.NoSuchProviderException e) {
				throw new IllegalStateException("No esta instalado el proveedor BC", e); //$NON-NLS-1$
			}
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(
				"No existe un proveedor para validar firmas con el algoritmo " + this.algorithmName, //$NON-NLS-1$
				e
			);
		}
		this.verifier.initVerify(publicKey);
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineSetParameter(final String param, final Object value) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	protected final byte[] engineSign() throws SignatureException {

		// This requires a previous engineInitSign, because privateKey is dereferenced without a
		// null check.
		if (privateKey.notification != null)
			privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_START);

		try {

			// 1. Preparar el dato
			final byte[] dataDigest = new Digester().digest(this.digestId, this.buffer.toByteArray());
			this.buffer.reset();

		// 2. Realizar la firma
			logger.d("Signing process with: " + privateKey.toString());
			
			// Unlike the EC path, the digest goes to the card as is, with no truncation or
			// re-encoding. The card's output is returned directly.
			final byte[] sign = this.privateKey.sign(
				dataDigest
			);

			// 3. Devolver la firma
			if (this.privateKey.notification != null)
				this.privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_DONE);

			return sign;
		}
		catch (final IOException e) {
			throw new SignatureException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineUpdate(final byte b) {
		// privateKey is null when only verification was initialised.
		if (this.privateKey != null && this.privateKey.notification != null)
			this.privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);

		this.buffer.write(b);
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineUpdate(final byte[] b, final int off, final int len) {
		if (privateKey != null && privateKey.notification != null)
			privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);

		this.buffer.write(b, off, len);
	}

	/** {@inheritDoc} */
	@Override
	protected final boolean engineVerify(final byte[] sigBytes) throws SignatureException {

		if (this.verifier == null) {
			throw new SignatureException("La verificacion no esta inicializada");
		}

		this.verifier.update(buffer.toByteArray());
		// The buffer is reset after it is handed to the delegate, so that the next verification
		// starts fresh.
		this.buffer.reset();
		return this.verifier.verify(sigBytes);
	}

	/** Creador de instancia.
	 * @param algName Nombre del algoritmo utilizado para las verificaciones.
	 * @param digestId Identificador de algoritmo de hash a usar */
	private DnieRSAPSSSignatureSpi(final String algName, final int digestId) {
		// The name selects the verification delegate, and digestId selects the hash used when
		// signing.
		this.algorithmName = algName;
		this.digestId = digestId;
	}

	private final String algorithmName;
	private final int digestId;

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private Signature verifier = null;

	private DnieRSAPrivateKey privateKey = null;

	/** Implementa la firma "SHA256withRSA". */
	public static final class Sha256 extends DnieRSAPSSSignatureSpi {
		/** Construye la firma "SHA256withRSA". */
		public Sha256() {
			super(
				"SHA256withRSA", //$NON-NLS-1$
				3
			);
		}
	}

	/** Implementa la firma "NONEwithRSA". */
	public static final class None extends DnieRSAPSSSignatureSpi {
		/** Construye la firma "NONEwithRSA". */
		public None() {
			super(
				"NONEwithRSA", //$NON-NLS-1$
				1
			);
		}
	}

}
