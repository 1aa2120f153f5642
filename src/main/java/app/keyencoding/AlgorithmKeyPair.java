/*
 * Pairs an ASN.1 algorithm identifier with a bit string of key bits, read from a DER sequence by
 * position. Encoding writes the same two items back in the same order, so re-parsing the output
 * gives an equal pair.
 */
package app.keyencoding;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class AlgorithmKeyPair
        implements ASN1Encodable
{
    private final AlgorithmIdentifier algorithmIdentifier;
    private final DERBitString bits;

    /**
     * Element 0 must be the algorithm identifier and element 1 the bit string; any further
     * elements are never read.
     */
    public AlgorithmKeyPair(DERSequence sequence)
    {
        //Algorithm Identifier
        this.algorithmIdentifier = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));

        this.bits = DERBitString.getInstance(sequence.getObjectAt(1));
    }


    public final AlgorithmIdentifier getAlgorithmIdentifier()
    {
        return this.algorithmIdentifier;
    }

    public final byte[] getBits()
    {
        return this.bits.getBytes();
    }

    @Override
    public final ASN1Primitive toASN1Primitive()
    {
        final ASN1EncodableVector vector = new ASN1EncodableVector();

        // The order here must match the constructor's positions.
        vector.add(this.algorithmIdentifier);
        vector.add(this.bits);

        return new DERSequence(vector);
    }
}
