/*
 * Stand-in for androsmex's DG13 (see README): the DNIe's national data group (tag 6D, outside ICAO 9303).
 * Its layout here: 6D { SEQUENCE of UTF8String } in the order of the fields below.
 */
package de.tsenger.androsmex.mrtd;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

public class DG13 {

	private final String[] campos;

	public DG13(final byte[] encoded) throws IOException {
		final ASN1TaggedObject dg = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(encoded));
		if (dg.getTagClass() != BERTags.APPLICATION || dg.getTagNo() != 13) {
			throw new IOException("No es un DG13"); //$NON-NLS-1$
		}
		final ASN1Sequence seq = ASN1Sequence.getInstance(dg.getBaseUniversal(true, BERTags.SEQUENCE));
		this.campos = new String[seq.size()];
		for (int i = 0; i < seq.size(); i++) {
			this.campos[i] = ((ASN1String) seq.getObjectAt(i)).getString();
		}
	}

	private String campo(final int i) { return i < this.campos.length ? this.campos[i] : ""; } //$NON-NLS-1$

	public String getName() { return campo(0); }
	public String getSurName1() { return campo(1); }
	public String getSurName2() { return campo(2); }
	public String getPersonalNumber() { return campo(3); }
	public String getSex() { return campo(4); }
	public String getBirthPopulation() { return campo(5); }
	public String getBirthProvince() { return campo(6); }
	public String getFatherName() { return campo(7); }
	public String getMotherName() { return campo(8); }
	public String getActualAddress() { return campo(9); }
	public String getActualPopulation() { return campo(10); }
	public String getActualProvince() { return campo(11); }
}
