package card;

import java.io.IOException;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;

/** Manejador de una clave privada que reside en la tarjeta. */
public interface KeyHandle {

	/** Cabecera que indica a la tarjeta el formato de los datos a firmar. */
	void setHeader(byte[] header);

	/** Destinatario de los avisos de firma, o null. */
	SignatureNotification getNotification();

	/** Firma con la clave de la tarjeta los datos (ya resumidos). */
	byte[] sign(byte[] data) throws IOException;
}
