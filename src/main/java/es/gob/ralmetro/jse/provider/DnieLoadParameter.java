package es.gob.ralmetro.jse.provider;

import android.nfc.Tag;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.security.KeyStore;

/**
 * Parámetros de carga del almacén DNIeKS: los CAN que se pueden probar y la etiqueta NFC de la
 * tarjeta. Tras la carga guarda el CAN que abrió la tarjeta y la tarjeta leída. */
public final class DnieLoadParameter implements KeyStore.LoadStoreParameter {

	/**
	 * Package-private type name, shared by the provider registration and the builder default.
	 */
	static final String DNIE_KEYSTORE = "DNIeKS"; //$NON-NLS-1$

	private final String[] cans;
	private final Tag tag;
	private final SignatureNotification signatureNotification;
	private final String keyStoreType;

	/**
	 * Both stay null until the store loads, and setLoaded sets them together.
	 */
	private String selectedCan = null;
	private MrtdCard mrtdCardInfo = null;

	private DnieLoadParameter(final Builder builder) {
		// A null list becomes empty, so engineLoad fails with "no CAN" rather than a
		// NullPointerException. The copy keeps later changes by the caller out.
		this.cans = builder.cans == null ? new String[0] : builder.cans.clone();
		this.tag = builder.tag;
		this.signatureNotification = builder.signatureNotification;
		this.keyStoreType = builder.keyStoreType;
	}

	public static Builder getBuilder(final String[] cans, final Tag tag) {
		return new Builder(cans, tag);
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		// There is no protection parameter because the card asks for the PIN itself when signing.
		return null;
	}

	/** CAN con el que se abrió la tarjeta. */
	public String getSelectedCan() { return this.selectedCan; }

	/** Tarjeta leída, con sus ficheros de documento de viaje. */
	public MrtdCard getMrtdCardInfo() { return this.mrtdCardInfo; }

	public String getKeyStoreType() { return this.keyStoreType; }

	/**
	 * Returns a copy so the store cannot alter the CAN list.
	 */
	String[] getCans() { return this.cans.clone(); }

	Tag getTag() { return this.tag; }

	SignatureNotification getSignatureNotification() { return this.signatureNotification; }

	void setLoaded(final String can, final MrtdCard card) {
		this.selectedCan = can;
		this.mrtdCardInfo = card;
	}

	public static final class Builder {

		private final String[] cans;
		private final Tag tag;
		private SignatureNotification signatureNotification = null;
		private String keyStoreType = DNIE_KEYSTORE;

		private Builder(final String[] cans, final Tag tag) {
			// Keeps the caller's array until build, which copies it.
			this.cans = cans;
			this.tag = tag;
		}

		public Builder setSignatureNotification(final SignatureNotification notification) {
			this.signatureNotification = notification;
			return this;
		}

		public Builder setKeyStoreType(final String type) {
			this.keyStoreType = type;
			return this;
		}

		public DnieLoadParameter build() {
			return new DnieLoadParameter(this);
		}
	}
}
