/* Stand-in for androsmex's DG11 (see README): DG11 (additional personal details, ICAO 9303, tag 6B). */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.tlv.TLVInputStream;

public class DG11 {

	private final Map<Integer, byte[]> campos = new HashMap<>();
	private final List<String> direccion = new ArrayList<>();

	public DG11(final byte[] encoded) throws IOException {
		final TLVInputStream in = new TLVInputStream(new ByteArrayInputStream(encoded));
		if (in.readTag() != 0x6B) {
			throw new IOException("No es un DG11"); //$NON-NLS-1$
		}
		in.readLength();
		final TLVInputStream cuerpo = new TLVInputStream(new ByteArrayInputStream(in.readValue()));
		while (cuerpo.available() > 0) {
			final int tag = cuerpo.readTag();
			cuerpo.readLength();
			final byte[] valor = cuerpo.readValue();
			if (tag == 0x5F42) {
				this.direccion.add(Lds.texto(valor));
			}
			this.campos.put(tag, valor);
		}
	}

	private String campo(final int tag) { return Lds.texto(this.campos.get(tag)); }

	/** Nombre tal como lo escribe la ICAO: "APELLIDOS<<NOMBRE". */
	public String getIcaoName() { return campo(0x5F0E); }

	/** Nombre seguido de los apellidos. */
	public String getName() {
		final String[] partes = getIcaoName().split("<<", 2); //$NON-NLS-1$
		return partes.length < 2 ? Lds.mrz(partes[0])
				: (Lds.mrz(partes[1]) + " " + Lds.mrz(partes[0])).trim(); //$NON-NLS-1$
	}

	public String getPersonalNumber() { return campo(0x5F10); }

	/** Fecha de nacimiento completa en BCD: aaaa mm dd en 4 octetos. */
	public byte[] getDateOfBirthBytes() { return this.campos.get(0x5F2B); }

	public String getBirthPlace() { return campo(0x5F11); }

	/** Línea {@code i} de la dirección permanente, con sus separadores "<". */
	public String getAddress(final int i) { return i < this.direccion.size() ? this.direccion.get(i) : ""; } //$NON-NLS-1$

	public String getPhone() { return campo(0x5F12); }

	public String getProfession() { return campo(0x5F13); }

	public String getTitle() { return campo(0x5F14); }

	public String getSummary() { return campo(0x5F15); }

	/** Otros documentos de viaje válidos. */
	public String getOtherInfo() { return campo(0x5F17); }

	public String getCustodyInfo() { return campo(0x5F18); }
}
