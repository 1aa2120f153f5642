package passport.errors;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

/** Error para cuando no se encuentra el fichero solicitado al DNIe. */
public final class MissingFileException extends IOException {

	/** Identificador de versi&oacute;n para la serializaci&oacute;n. */
	private static final long serialVersionUID = -1114043381519603316L;

	/** Construye una excepci&oacute;n para cuando no se encuentra el fichero solicitado.
     * @param fileId Identificador del fichero */
    public MissingFileException(final byte[] fileId) {
        // The message shows the identifier as lowercase hex, so the bytes 0x01 0x1E read "011e".
        super("Fichero no encontrado: " + Hex.toHexString(fileId)); //$NON-NLS-1$
        final byte[] idFile = new byte[fileId.length];
        System.arraycopy(fileId, 0, idFile, 0, fileId.length);
    }
}
