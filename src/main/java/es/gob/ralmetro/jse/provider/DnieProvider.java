package es.gob.ralmetro.jse.provider;

import java.security.Provider;
import java.util.Collection;
import java.util.Collections;

/** Proveedor JCA del DNIe: el almacén de claves de la tarjeta (DNIeKS). */
public final class DnieProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/** Tipos de almacén que ofrece este proveedor. */
	public static final Collection<String> KEYSTORE_TYPE_AVAILABLE = Collections.singletonList(DnieLoadParameter.DNIE_KEYSTORE);

	public DnieProvider() {
		super("DNIeJCAProvider", 1.0, "Almacén de claves y firma con el DNIe"); //$NON-NLS-1$ //$NON-NLS-2$
		put("KeyStore." + DnieLoadParameter.DNIE_KEYSTORE, DnieKeyStore.class.getName()); //$NON-NLS-1$
	}
}
