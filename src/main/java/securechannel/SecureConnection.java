package securechannel;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.io.IOException;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.PACEException;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Conexión NFC con la tarjeta protegida por mensajería segura. El canal se abre con PACE y el CAN;
 * PACE y la mensajería segura los hace jmrtd.
 */
public class SecureConnection implements ApduConnection {

	/**
	 * Carries raw APDUs; once canal is set, every APDU is wrapped on top of it.
	 */
	private final CardService servicio;
	/**
	 * Null until PACE succeeds and again after close. While null, transmit sends commands
	 * unprotected.
	 */
	private SecureMessagingWrapper canal = null;

	public SecureConnection(final IsoDep isoDep) {
		this.servicio = new ServicioIsoDep(isoDep);
	}

	/**
	 * Abre el canal seguro con PACE usando el CAN.
	 * @throws InvalidCanException si la tarjeta no acepta el CAN.
	 * @throws IOCardException si falla la comunicación con la tarjeta. */
	public void open(final String can) throws IOException {
		// Checked before touching the card, so no PACE attempt is made with an empty CAN.
		if (can == null || can.isEmpty()) {
			throw new InvalidCanException("No se ha indicado el CAN", null); //$NON-NLS-1$
		}
		try {
			final PassportService pasaporte = new PassportService(this.servicio,
					PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true);
			pasaporte.open();
			PACEInfo pace = null;
			// If EF.CardAccess lists several PACEInfo entries, the last one read is used.
			for (final SecurityInfo info : new CardAccessFile(pasaporte.getInputStream(PassportService.EF_CARD_ACCESS)).getSecurityInfos()) {
				if (info instanceof PACEInfo) {
					pace = (PACEInfo) info;
				}
			}
			// Without PACEInfo there are no parameters to run PACE with.
			if (pace == null) {
				throw new IOCardException("La tarjeta no ofrece PACE", null); //$NON-NLS-1$
			}
			this.canal = pasaporte.doPACE(PACEKeySpec.createCANKey(can), pace.getObjectIdentifier(),
					PACEInfo.toParameterSpec(pace.getParameterId()), pace.getParameterId()).getWrapper();
		}
		catch (final CardServiceException e) {
			// La tarjeta rechaza la autenticación (63xx) cuando el CAN no es el suyo
			if (e instanceof PACEException || (e.getSW() & 0xFF00) == 0x6300) {
				throw new InvalidCanException("La tarjeta no ha aceptado el CAN", e); //$NON-NLS-1$
			}
			// Any other status is a transport error, not a wrong CAN, so callers must not ask for
			// the CAN again.
			throw new IOCardException("Error de comunicación con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/** Indica si el canal seguro está abierto. */
	public boolean isOpen() {
		return this.canal != null;
	}

	/** Pide a la tarjeta un desafío. */
	public ResponseAPDU getChallenge() throws IOException {
		// GET CHALLENGE (INS 84) asking for 8 bytes. It goes through the secure channel once it is
		// open.
		return transmit(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8));
	}

	@Override
	public ResponseAPDU transmit(final CommandAPDU command) throws IOException {
		try {
			if (this.canal == null) {
				return this.servicio.transmit(command);
			}
			// The command is wrapped, then the response is unwrapped. IllegalStateException from
			// the wrapper is also reported as IOCardException.
			return this.canal.unwrap(this.servicio.transmit(this.canal.wrap(command)));
		}
		catch (final CardServiceException | IllegalStateException e) {
			throw new IOCardException("Error de comunicación con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	@Override
	public void close() {
		// The wrapper is dropped first, so no later transmit reuses the old session; a new open
		// runs PACE again.
		this.canal = null;
		this.servicio.close();
	}

	/** Transporte de las APDUs por el IsoDep de la etiqueta NFC. */
	private static final class ServicioIsoDep extends CardService {

		private final IsoDep isoDep;

		ServicioIsoDep(final IsoDep isoDep) {
			this.isoDep = isoDep;
		}

		@Override
		public void open() throws CardServiceException {
			try {
				if (!this.isoDep.isConnected()) {
					this.isoDep.connect();
					// The 3000 ms timeout is set only on a fresh connection; an already connected
					// tag keeps its current timeout.
					this.isoDep.setTimeout(3000);
				}
				// Marked started even when the tag was already connected.
				this.state = SESSION_STARTED_STATE;
			}
			catch (final IOException e) {
				throw new CardServiceException("No se ha podido conectar con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}

		@Override
		public boolean isOpen() {
			return this.isoDep.isConnected();
		}

		@Override
		public ResponseAPDU transmit(final CommandAPDU command) throws CardServiceException {
			try {
				return new ResponseAPDU(this.isoDep.transceive(command.getBytes()));
			}
			catch (final IOException e) {
				throw new CardServiceException(e.getMessage(), e);
			}
		}

		@Override
		public byte[] getATR() {
			// IsoDep gives no ATR, so its historical bytes are returned instead.
			return this.isoDep.getHistoricalBytes();
		}

		@Override
		public void close() {
			try {
				this.isoDep.close();
			}
			catch (final IOException e) {
				// La tarjeta ya no está
			}
			// Marked stopped even if closing the tag failed.
			this.state = SESSION_STOPPED_STATE;
		}

		@Override
		public boolean isConnectionLost(final Exception e) {
			// transmit wraps IOException with its cause kept, so a lost tag can show up one level
			// down.
			return e instanceof TagLostException || e.getCause() instanceof TagLostException;
		}
	}
}
