package es.gob.ralmetro.apdu.connection;

import java.io.IOException;

import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/** Conexión con la tarjeta por la que se envían APDUs. */
public interface ApduConnection {

	/** Envía una APDU y devuelve la respuesta de la tarjeta. */
	ResponseAPDU transmit(CommandAPDU command) throws IOException;

	/** Cierra la conexión. */
	void close();
}
