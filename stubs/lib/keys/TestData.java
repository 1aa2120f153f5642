/* Stand-in (see README) for the card issuer's pruebas terminal keys and certificates: see ClavesTerminal. */
package keys;

import java.security.Key;
import java.security.interfaces.RSAPrivateKey;

public final class TestData {

	/** El juego de claves de este proceso, que la tarjeta simulada reconoce. */
	public static final ClavesTerminal CLAVES = new ClavesTerminal("pruebas"); //$NON-NLS-1$

	public static final byte[] INTERMEDIATE_CA_CERT = CLAVES.certIntermedia;
	public static final Key COMPONENTS_CA_PUBLIC_KEY = CLAVES.componentes.getPublic();

	public static final byte[] PIN_CERT_ID = { 0x01, 0x01 };
	public static final byte[] USER_CERT_ID = { 0x01, 0x02 };
	public static final RSAPrivateKey PIN_KEY = CLAVES.clavePin();
	public static final RSAPrivateKey USER_KEY = CLAVES.claveUsuario();

	/** Clave pública de la CA raíz en la tarjeta. */
	public static final byte[] ROOT_CA_SELECT = { 0x02, 0x0F };
	/** Certificado de la CA intermedia de terminal, que la tarjeta verifica. */
	public static final byte[] INTERMEDIATE_CA_SELECT = CLAVES.certIntermedia;
	/** Clave pública de la CA intermedia, ya verificada en la tarjeta. */
	public static final byte[] CA_KEY_SELECT = { 0x02, 0x1F };
	public static final byte[] PIN_TERMINAL_SELECT = CLAVES.certPin;
	public static final byte[] USER_TERMINAL_SELECT = CLAVES.certUsuario;

	private TestData() { }
}
