package es.gob.ralmetro.jse.provider.asymmetric.ec;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.jse.provider.DnieProvider;

import digest.Digester;
import logging.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/** Implementaci&oacute;n de firma ECDSA con la clave privada del DNIe.
 * La verificaci&oacute;n se delega en otro proveedor instalado.
 * Esta clase es abstracta para que cada subclase
 * fije el algoritmo de hash asociado. */
public abstract class DnieECDSASignatureSpi extends SignatureSpi {

	/**
	 * Shared by all instances; used only for a debug trace of the key before each signature.
	 */
	private static final ErrorReporter logger = new ErrorReporter("DnieECDSASignatureSpi");

	/** {@inheritDoc} */
	@Override
	protected final Object engineGetParameter(final String param) {
		// No parameters are supported, so reading any of them fails straight away.
		throw new InvalidParameterException("Parametro no soportado");
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineInitSign(final PrivateKey key) throws InvalidKeyException {

		// Only keys of this provider's own type can sign, since the signature is computed through
		// the key's handle.
		if (key == null) {
			throw new InvalidKeyException("La clave proporcionada es nula"); //$NON-NLS-1$
		}
		if (!(key instanceof DnieECPrivateKey)) {
			throw new InvalidKeyException(
				"La clave proporcionada no es instancia de: " + key.getClass().getName() //$NON-NLS-1$
			);
		}

		this.privateKey = (DnieECPrivateKey) key;


		// A new signing operation drops any data left from a previous update sequence, so the
		// digest covers only data given after this init.
		this.buffer.reset();

		if (this.privateKey.notification != null)
			this.privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_INIT);
	}

	/**
	 * M&eacute;todo auxiliar para ajustar el hash al orden del subgrupo de la curva.
	 * Si el hash tiene mayor bitLength que el orden, se trunca. De ser menor,
	 * se rellena con ceros por la izquierda hasta el tama&ntilde;o del campo de la curva.
	 * @param params Par&aacute;metros de la clave con la que se debe firmar.
	 * @param h Hash o digest a ajustar.
	 * @return Digest ajustado. */
	protected final byte[] truncateHash(final ECParameterSpec params, final byte[] h) {
		// The hash is fitted to the order size. For example, a 256-bit order with a 64-byte hash
		// (512 bits) shifts the hash right by 256 bits and keeps its leftmost 256 bits.
		final int orderBitLength = params.getOrder().bitLength();
		final int hashBitLength = h.length * Byte.SIZE;

		final BigInteger hashBI = new BigInteger(1, h);

		if (orderBitLength < hashBitLength) {
			final byte[] t = hashBI.shiftRight(hashBitLength - orderBitLength).toByteArray();
			final byte[] output = new byte[(orderBitLength + Byte.SIZE - 1) / Byte.SIZE];
			final int n = Math.min(t.length, output.length);
			System.arraycopy(t, t.length - n, output, output.length - n, n);
			return output;
		}
		// For example, a 384-bit field with a 32-byte hash gives a 48-byte output, with the hash
		// copied into its last 32 bytes.
		if (orderBitLength > hashBitLength) {
			final int fieldBitSize = params.getCurve().getField().getFieldSize();
			final byte[] output = new byte[fieldBitSize / Byte.SIZE];
			System.arraycopy(h, 0, output, output.length - h.length, h.length);
			return output;
		}
		// When the sizes match, the same array is returned unchanged.
		return h;
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {

		// Verification also starts from an empty buffer.
		this.buffer.reset();
		try {
			// Verification is delegated to another Signature object with the same algorithm name.
			this.verifier = Signature.getInstance(this.algorithmName);
			try {
				// If the preferred provider is this one, BC is requested explicitly, so that
				// verification does not come back into this class.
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
		// This propagates InvalidKeyException from the delegate for an unsuitable public key.
		this.verifier.initVerify(publicKey);
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineSetParameter(final String param, final Object value) {
		throw new InvalidParameterException("Parametro no soportado");
	}

	/** {@inheritDoc} */
	@Override
	protected final byte[] engineSign() throws SignatureException {

		// This assumes engineInitSign has run; privateKey is not null-checked here.
		if (this.privateKey.notification != null)
			this.privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_START);

		// The whole message was buffered by the update calls, and it is hashed only now, at
		// signing time.
		try {
		    		    	
		// 1. Preparar el dato

			// Preparamos el digest de los datos a firmar
			final byte[] dataDigest = new Digester().digest(this.digestId, this.buffer.toByteArray());
			this.buffer.reset();

		// 2. Realizar la firma

			logger.d("Signing process with: " + this.privateKey.toString());

			// Recortamos el hash
			final byte[] hashToSign = truncateHash(this.privateKey.getParams(), dataDigest);

			// Realiza la firma criptografica propiamente dicha
			final byte[] sign = this.privateKey.sign(
				hashToSign
			);

			// Separamos r y s y los codificamos como secuencia DER
			final byte[] r = Arrays.copyOfRange(sign, 0, sign.length / 2);
			// The card's result is split into two equal halves taken as r and s. For example, 64
			// bytes give a 32-byte r and a 32-byte s.
			final byte[] s = Arrays.copyOfRange(sign, sign.length / 2, sign.length);
			final ASN1EncodableVector av = new ASN1EncodableVector();
			// The signum of 1 reads each half as unsigned, so a leading bit set to 1 cannot yield
			// a negative INTEGER.
			av.add(new ASN1Integer(new BigInteger(1, r)));
			av.add(new ASN1Integer(new BigInteger(1, s)));
			// The result is the DER SEQUENCE { r, s } form that standard ECDSA verifiers expect.
			final byte[] signature = new DERSequence(av).getEncoded();

			if (this.privateKey.notification != null)
				this.privateKey.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_DONE);

			// 3. Devolver la firma
			return signature;
		}

		catch (final IOException e) {
			// Failures from digesting, signing or DER encoding reach the caller as a
			// SignatureException.
			throw new SignatureException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected final void engineUpdate(final byte b) {

		// The privateKey may be null when this instance was only initialised for verification,
		// hence the extra check.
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
		// engineVerify without a previous engineInitVerify is rejected.
		if (this.verifier == null) {
			throw new SignatureException("La verificacion no esta inicializada");
		}
		this.verifier.update(buffer.toByteArray());
		// The buffer is emptied after it is fed to the delegate, so that a following verification
		// starts clean.
		this.buffer.reset();
		return this.verifier.verify(sigBytes);
	}

	/** Creador de instancia.
	 * @param algName Nombre del algoritmo utilizado para las verificaciones.
	 * @param digestId Identificador de algoritmo de huella digital a usar */
	private DnieECDSASignatureSpi(final String algName, final int digestId) {
		// The algorithm name is used only to find the verification delegate, while digestId
		// selects the hash used for signing.
		this.algorithmName = algName;
		this.digestId = digestId;
	}

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private DnieECPrivateKey privateKey = null;

	private Signature verifier = null;

	private final String algorithmName;
	private final int digestId;

	/** Implementa la firma "SHA1withECDSA". */
	public static final class Sha1 extends DnieECDSASignatureSpi {
		/** Construye la firma "SHA1withECDSA". */
		public Sha1() {
			super("SHA1withECDSA", 2); //$NON-NLS-1$
		}
	}

	/** Implementa la firma "SHA256withECDSA". */
	public static final class Sha256 extends DnieECDSASignatureSpi {
		/** Construye la firma "SHA256withECDSA". */
		public Sha256() {
			super("SHA256withECDSA", 3); //$NON-NLS-1$
		}
	}

	/** Implementa la firma "SHA384withECDSA". */
	public static final class Sha384 extends DnieECDSASignatureSpi {
		/** Construye la firma "SHA384withECDSA". */
		public Sha384() {
			super("SHA384withECDSA", 4); //$NON-NLS-1$
		}
	}

	/** Implementa la firma "SHA512withECDSA". */
	public static final class Sha512 extends DnieECDSASignatureSpi {
		/** Construye la firma "SHA512withECDSA". */
		public Sha512() {
			super("SHA512withECDSA", 5); //$NON-NLS-1$
		}
	}

	/** Implementa la firma "NONEwithECDSA". */
	public static final class None extends DnieECDSASignatureSpi {
		/** Construye la firma "NONEwithECDSA". */
		public None() {
			super("NONEwithECDSA", 1); //$NON-NLS-1$
		}
	}

}
