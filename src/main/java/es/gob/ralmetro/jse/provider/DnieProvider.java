package es.gob.ralmetro.jse.provider;

import java.security.Provider;
import java.util.Collection;
import java.util.Collections;

/** Proveedor JCA del DNIe: el almacén de claves de la tarjeta (DNIeKS) y la firma con sus claves. */
public final class DnieProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/** Tipos de almacén que ofrece este proveedor. */
	public static final Collection<String> KEYSTORE_TYPE_AVAILABLE = Collections.singletonList(DnieLoadParameter.DNIE_KEYSTORE);

	public DnieProvider() {
		super("DNIeJCAProvider", 1.0, "Almacén de claves y firma con el DNIe"); //$NON-NLS-1$ //$NON-NLS-2$
		put("KeyStore." + DnieLoadParameter.DNIE_KEYSTORE, DnieKeyStore.class.getName()); //$NON-NLS-1$
		final String rsa = "es.gob.ralmetro.jse.provider.asymmetric.rsa."; //$NON-NLS-1$
		// RSA is offered only with SHA-256 and with no digest. EC is offered with SHA-1, SHA-256,
		// SHA-384, SHA-512 and no digest.
		firma("SHA256withRSA", rsa + "DnieRSAPSSSignatureSpi$Sha256", rsa + "DnieRSAPrivateKey"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		firma("NONEwithRSA", rsa + "DnieRSAPSSSignatureSpi$None", rsa + "DnieRSAPrivateKey"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final String ec = "es.gob.ralmetro.jse.provider.asymmetric.ec."; //$NON-NLS-1$
		for (final String h : new String[] { "SHA1", "SHA256", "SHA384", "SHA512", "NONE" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// The inner class name comes from the hash: "SHA384" gives
			// DnieECDSASignatureSpi$Sha384, and "NONE" gives $None.
			firma(h + "withECDSA", ec + "DnieECDSASignatureSpi$" + ("NONE".equals(h) ? "None" : "Sha" + h.substring(3)), ec + "DnieECPrivateKey"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
	}

	/** Firma con las claves de la tarjeta; las demás claves las atienden otros proveedores. */
	private void firma(final String algoritmo, final String clase, final String claseClave) {
		put("Signature." + algoritmo, clase); //$NON-NLS-1$
		// SupportedKeyClasses ties each Signature to the card's key class, so JCA provider
		// selection sends other keys to other providers.
		put("Signature." + algoritmo + " SupportedKeyClasses", claseClave); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
