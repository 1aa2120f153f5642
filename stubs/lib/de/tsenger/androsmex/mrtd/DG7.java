/* Stand-in for androsmex's DG7 (see README): DG7 (displayed signature, ICAO 9303) parsed by jmrtd. */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jmrtd.lds.icao.DG7File;

public class DG7 {

	private final byte[] imagen;

	public DG7(final byte[] encoded) throws IOException {
		this.imagen = Lds.leer(new DG7File(new ByteArrayInputStream(encoded)).getImages().get(0).getImageInputStream());
	}

	/** Imagen de la firma tal como la guarda la tarjeta (JPEG 2000). */
	public byte[] getImageBytes() { return this.imagen.clone(); }
}
