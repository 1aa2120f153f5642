/* Stand-in for androsmex's DG1_Dnie (see README): DG1 (the MRZ, ICAO 9303) parsed by jmrtd. */
package de.tsenger.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

public class DG1_Dnie {

	private final MRZInfo mrz;

	public DG1_Dnie(final byte[] encoded) throws IOException {
		this.mrz = new DG1File(new ByteArrayInputStream(encoded)).getMRZInfo();
	}

	public String getDocType() { return Lds.mrz(this.mrz.getDocumentCode()); }

	public String getName() { return Lds.mrz(this.mrz.getSecondaryIdentifier()); }

	public String getSurname() { return Lds.mrz(this.mrz.getPrimaryIdentifier()); }

	public String getSex() {
		final Gender g = this.mrz.getGender();
		return g == Gender.MALE ? "M" : g == Gender.FEMALE ? "F" : "X"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** yyMMdd */
	public String getDateOfBirth() { return this.mrz.getDateOfBirth(); }

	/** yyMMdd */
	public String getDateOfExpiry() { return this.mrz.getDateOfExpiry(); }

	public String getDocNumber() { return Lds.mrz(this.mrz.getDocumentNumber()); }

	public String getIssuer() { return Lds.mrz(this.mrz.getIssuingState()); }

	public String getNationality() { return Lds.mrz(this.mrz.getNationality()); }

	public String getOptData() { return Lds.mrz(this.mrz.getOptionalData1()); }
}
