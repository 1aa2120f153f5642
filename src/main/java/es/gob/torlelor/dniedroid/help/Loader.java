package es.gob.torlelor.dniedroid.help;

import android.content.Context;
import android.nfc.Tag;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

/**
 * Clase que proporciona métodos para acceder al DNIeDroid de forma más cómoda.
 */
public class Loader {

	/**
	 * Objeto <code>DnieProvider</code> que se registra en el sistema.
	 */
	private static final DnieProvider provider = new DnieProvider();

	static {
		// Position 1 makes this provider take precedence over every already registered provider
		// for the algorithms it offers.
		Security.insertProviderAt(provider, 1);
	}

	public static InitInfo init(final String can, Tag tag) throws GeneralSecurityException, IOException {
		return init(new String[] {can}, tag, null);
	}
	
	/**
	 * Guarda el CAN en la base de datos
	 * @param can Can del dni
	 * @param ctx Contexto
	 */
	public static void saveCan2DB(CANSpecDO can, Context ctx) {
		new CANSpecDOStore(ctx).save(can);
	}
	
	
	public static InitInfo init(final String[] can, Tag tag) throws GeneralSecurityException, IOException {
		return init(can, tag, null);
	}

	public static InitInfo init(final String[] can, Tag tag, SignatureNotification signatureNotification) throws GeneralSecurityException, IOException {
		return init(can, tag, signatureNotification, null);
	}

	/**
	 * Several CAN values may be offered; the one actually used is reported back through InitInfo.
	 * A null key store type keeps the builder default.
	 */
	public static InitInfo init(final String[] can, Tag tag, SignatureNotification signatureNotification, final String KeyStoreType) throws GeneralSecurityException, IOException {
		// The key store is requested from this provider explicitly, so the registration order
		// above does not affect this lookup.
		final KeyStore ks= KeyStore.getInstance("DNIeKS", provider);
		DnieLoadParameter.Builder builder = DnieLoadParameter.getBuilder(can, tag).setSignatureNotification(signatureNotification);
		if (KeyStoreType != null) builder.setKeyStoreType(KeyStoreType);
		DnieLoadParameter parameter = builder.build();
		// Loading talks to the card through the NFC tag, so it can fail with IOException or
		// GeneralSecurityException if the tag is lost or the CAN is wrong.
		ks.load(parameter);
		return new InitInfo(ks, parameter.getSelectedCan(), parameter.getKeyStoreType(), parameter.getMrtdCardInfo());
	}

	/**
	 * Clase que almacena los datos que se obtienen al inicializar el proveedor de seguridad del DNIeDroid.
	 */
	public static class InitInfo {

		/**
		 * Código CAN leído.
		 */
		private final String can;

		/**
		 * <code>KeyStore</code> almacenado en el DNIe.
		 */
		private final KeyStore keyStore;

		/**
		 * Tipo de <code>KeyStore</code>.
		 */
		private final String keyStoreType;

		/**
		 * Objeto con datos de la información de la tarjeta DNI.
		 */
		private final MrtdCard mrtdCardInfo;

		/**
		 * Obtiene el código CAN leído.
		 * @return Código CAN.
		 */
		public String getCan() {
			return this.can;
		}

		/**
		 * Obtiene el <code>KeyStore</code> almacenado en el DNIe.
		 * @return <code>KeyStore</code>.
		 */
		public KeyStore getKeyStore() {
			return this.keyStore;
		}

		/**
		 * Obtiene el tipo de <code>KeyStore</code>.
		 * @return Tipo de <code>KeyStore</code>.
		 */
		public String getKeyStoreType() {
			return this.keyStoreType;
		}

		/**
		 * Obtiene el objeto con los datos de la información de la tarjeta DNI.
		 * @return Objeto con los datos de la información de la tarjeta DNI.
		 */
		public MrtdCard getMrtdCardInfo() {
			return this.mrtdCardInfo;
		}

		private InitInfo(final KeyStore keyStore, final String can, final String keyStoreType, final MrtdCard mrtdCardInfo) {
			this.can = can;
			this.keyStore = keyStore;
			this.keyStoreType = keyStoreType;
			this.mrtdCardInfo = mrtdCardInfo;
		}
	}

}
