package passport.files;

import connection.PassportCardConnection;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;

import es.gob.ralmetro.apdu.connection.ApduConnection;

/** Cargador de Data Groups. */
public final class DataGroupLoader {

	/**
	 * Each field caches its file after the first read. A field still null is read from the card
	 * again on the next call.
	 */
	private EF_COM efCom = null;
	private EF_SOD efSod = null;
	private DG1_Dnie dg1 = null;
	private DG2 dg2 = null;
	private DG7 dg7 = null;
	private DG11 dg11 = null;
	private DG13 dg13 = null;

	private ApduConnection connection;

	/** Construye un cargador de Data Groups.
	 * @param conn Conexión con el DNIe */
	public DataGroupLoader(final ApduConnection conn) {
		this.connection = conn;
	}

	/**
	 * Obtiene el Data Group indicado.
	 * @param dataGroup Número del Data Group que se necesita leer
	 * @return Data Group indicado
	 * @throws IllegalStateException No se ha podido cargar el Data Group indicado */
	public final Object getDataGroup(final int dataGroup) {

		// A non-null message marks failure. An unknown number and any exception while reading both
		// end in IllegalStateException, never a null return.
		String errorMessage = null;
		Object content = null;

		try {
			// 0 no identifica ningún fichero: se trata como error de carga
			if (dataGroup == 0) {
				throw new NullPointerException();
			}
			switch (dataGroup) {
			case 1:
				if (this.efCom == null) {
					// The connection must be a PassportCardConnection. Otherwise the cast fails,
					// and that exception is reported as a load failure for this number.
					this.efCom = ((PassportCardConnection) this.connection).getEfCom();
				}
				content = this.efCom;
				break;
			case 2:
				if (this.efSod == null) {
					this.efSod = ((PassportCardConnection) this.connection).getEfSod();
				}
				content = this.efSod;
				break;
			case 3:
				if (this.dg1 == null) {
					this.dg1 = ((PassportCardConnection) this.connection).getDg1();
				}
				content = this.dg1;
				break;
			case 4:
				if (this.dg2 == null) {
					this.dg2 = ((PassportCardConnection) this.connection).getDg2();
				}
				content = this.dg2;
				break;
			case 5:
				if (this.dg7 == null) {
					this.dg7 = ((PassportCardConnection) this.connection).getDg7();
				}
				content = this.dg7;
				break;
			case 6:
				if (this.dg11 == null) {
					this.dg11 = ((PassportCardConnection) this.connection).getDg11();
				}
				content = this.dg11;
				break;
			case 7:
				if (this.dg13 == null) {
					this.dg13 = ((PassportCardConnection) this.connection).getDg13();
				}
				content = this.dg13;
				break;
			default:
				// Negative numbers and numbers above 7 end here, with a message that names no
				// file.
				errorMessage = "No es posible acceder al DG solicitado"; //$NON-NLS-1$
				break;
			}
		} catch (final Exception e) {
			// The message carries the file name, so 3 gives "(DG-PASSPORT_DG_01)" and 0 gives
			// "(DG-null)".
			errorMessage = new StringBuilder()
					.append("No se ha podido cargar el DG indicado (DG-") //$NON-NLS-1$
					.append(PassportFileNames.fileNameFor(dataGroup))
					.append(")") //$NON-NLS-1$
					.toString();
		}

		if (errorMessage != null) {
			throw new IllegalStateException(errorMessage);
		}

		return content;
	}
}
