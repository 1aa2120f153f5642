/* Stand-in for androsmex's DG2 (see README): DG2 (face, ICAO 9303 / ISO 19794-5) parsed by jmrtd. */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceImageInfo;

public class DG2 {

	private final byte[] imagen;

	public DG2(final byte[] encoded) throws IOException {
		final FaceImageInfo cara = new DG2File(new ByteArrayInputStream(encoded))
				.getFaceInfos().get(0).getFaceImageInfos().get(0);
		this.imagen = Lds.leer(cara.getImageInputStream());
	}

	/** Imagen de la cara tal como la guarda la tarjeta (JPEG 2000). */
	public byte[] getImageBytes() { return this.imagen.clone(); }
}
