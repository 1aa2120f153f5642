package passport.auth;

import access.CardAccessException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;

/** Interfaz com&uacute;n para los proveedores de acceso a los Data Group
 * del DNIe. */
public interface CardCredentialProvider {

	/** Mecanismos de autenticaci&oacute;n admitidos. */
	public enum AuthMechanism {
		
		/** PACE. */
		PACE,
		
		/** PIN. */
		PIN,
		
		/** PIN del usuario. */
		USER,

		/** Verificaci&oacute;n de la mayor&iacute;a de edad. */
		AGE_VER,

		/** EAC mediante certificado para inspecci&oacute;n de sistemas. */
		EAC_IS,

		/** EAC mediante certificado para el terminal de autenticaci&oacute;n. */
		EAC_AT,

		/** EAC mediante certificado para el terminal de firma. */
		EAC_ST,
		
		/** Ninguno. */
		NONE;

		/**
		 * Every declared constant maps to its own name, so the result matches name() for all of
		 * them.
		 */
		@Override
		public final String toString() {
			// A constant added to the enum needs its own case here. Without one, it prints
			// "UNKNOWN" instead of its name, and text compared against name() no longer matches.
			switch (this) {
			case PACE:
				return "PACE";
			case PIN:
				return "PIN";
			case USER:
				return "USER";
			case NONE:
				return "NONE";
			case AGE_VER:
				return "AGE_VER";
			case EAC_IS:
				return "EAC_IS";
			case EAC_AT:
				return "EAC_AT";
			case EAC_ST:
				return "EAC_ST";
			default:
				break;
			}
			// Reached only by a constant that has no case above. None of the constants declared
			// here gets this far.
			return "UNKNOWN";
		}
	}

	/** Realiza autenticaci&oacute;n mediante el mecanismo indicado.
	 * @param mechanism Mecanismo a usar.
	 * @return Resultado de la autenticaci&oacute;n
	 * @throws CardAccessException Si no se puede completar la operaci&oacute;n. */
	byte[] performMechanism(AuthMechanism mechanism) throws CardAccessException;

	/** Obtiene la clave privada necesaria para un mecanismo de autenticaci&oacute;n.
	 * @param mechanism Mecanismo de autenticaci&oacute;n.
	 * @return Clave privada para la autenticaci&oacute;n por el mecanismo indicado. */
	RSAPrivateKey getPrivateKey(AuthMechanism mechanism);

	/**
	 * Carga los certificados necesarios para autenticaci&oacute;n segura en el DNIe
	 * @throws CertificateException Cuando el certificado no est&aacute; bien formado o no se puede usar
	 * @throws IOException          Cuando hay problemas de lectura
	 */
	void loadCertificates() throws CertificateException, IOException;

	/** Devuelve la clave de sesi&oacute;n.
	 * @return Clave de sesi&oacute;n
	 * @throws CardAccessException Si no se puede completar la operaci&oacute;n. */
	byte[] getSessionKey() throws CardAccessException;

	/** Recupera los datos de autenticaci&oacute;n para un determinado mecanismo.
	 * @param mechanism Mecanismo de autenticaci&oacute;n
	 * @return Datos de autenticaci&oacute;n */
	byte[] getAuthData(AuthMechanism mechanism);

	/** Recupera la secuencia de datos leidos del chip.
	 * @return Secuencia de datos leidos del chip */
	byte[] getChipData();


}
