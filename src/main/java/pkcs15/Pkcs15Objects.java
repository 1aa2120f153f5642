package pkcs15;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.util.encoders.Hex;

/**
 * Entradas de un fichero de directorio PKCS#15 (PrKDF, CDF): cada una con sus atributos comunes
 * (etiqueta), los de clave o certificado (identificador) y los de tipo (ruta o valor directo).
 */
abstract class Pkcs15Objects {

	/**
	 * One sequence per directory entry, in file order; subclass indices refer to this list.
	 */
	protected final List<ASN1Sequence> entradas = new ArrayList<>();

	Pkcs15Objects(final byte[] encoded) {
		try (ASN1InputStream in = new ASN1InputStream(encoded)) {
			ASN1Primitive o;
			// Reads concatenated top-level objects until the data ends; an empty file yields zero
			// entries.
			while ((o = in.readObject()) != null) {
				// Las claves EC van etiquetadas [0]; las RSA y los certificados X.509, sin etiquetar
				this.entradas.add(ASN1Sequence.getInstance(o instanceof ASN1TaggedObject
						? ((ASN1TaggedObject) o).getExplicitBaseObject() : o));
			}
		}
		catch (final IOException e) {
			// Any malformed entry fails the whole constructor, so no object is built from a
			// half-read file.
			throw new IllegalStateException("Fichero PKCS#15 no valido: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	protected int count() {
		return this.entradas.size();
	}

	protected String label(final int i) {
		// Common attributes are element 0. The label is the first string there, and the result is
		// null when none is present.
		for (final ASN1Encodable e : ASN1Sequence.getInstance(this.entradas.get(i).getObjectAt(0))) {
			if (e instanceof ASN1String) {
				return ((ASN1String) e).getString();
			}
		}
		return null;
	}

	/** Identificador (iD) en hexadecimal, comparable por valor. */
	protected String identifier(final int i) {
		// Element 1 holds the class attributes, whose first item is the iD. Example: bytes 01 A2
		// give "01A2", so ids match regardless of case.
		return Hex.toHexString(ASN1OctetString.getInstance(
				ASN1Sequence.getInstance(this.entradas.get(i).getObjectAt(1)).getObjectAt(0)).getOctets()).toUpperCase();
	}

	/** Primer elemento de los atributos de tipo: la ruta o el valor directo. */
	protected ASN1Encodable value(final int i) {
		final ASN1Sequence entrada = this.entradas.get(i);
		// The type attributes are taken as the last element, so optional elements before them do
		// not shift the lookup.
		final ASN1TaggedObject tipo = ASN1TaggedObject.getInstance(entrada.getObjectAt(entrada.size() - 1));
		return ASN1Sequence.getInstance(tipo.getExplicitBaseObject()).getObjectAt(0);
	}

	/** Ruta en hexadecimal, o null si el valor está en el propio fichero. */
	protected String path(final int i) {
		final ASN1Encodable v = value(i);
		// A path is a sequence whose first item is an octet string. Example: 3F 00 60 04 gives
		// "3F006004". Any other value counts as direct.
		if (v instanceof ASN1Sequence) {
			return Hex.toHexString(ASN1OctetString.getInstance(((ASN1Sequence) v).getObjectAt(0)).getOctets()).toUpperCase();
		}
		return null;
	}
}
