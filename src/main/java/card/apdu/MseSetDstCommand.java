/*
 * Builds the command logged as MSESetDST (INS 0x22, P2 0xB6) from up to three implicitly tagged
 * OCTET STRING objects. buildData joins them as tag [0], then [3], then [4], skipping any that are
 * not set. P1 follows a 1-based mode, and checkStatus rejects only status 0x6A88.
 */
package card.apdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

public final class MseSetDstCommand extends ApduCommand {

    private byte[] oidTlv = null;
    private byte[] keyRefTlv = null;
    private byte[] authTlv = null;


    public MseSetDstCommand(final int mode) {
        super(0x22, (byte) 0xb6, "MSESetDST");

        // Mode 1 gives P1 0x81 and mode 2 gives 0x41; other nonzero modes keep P1 at 0, and mode 0
        // throws NullPointerException. The mode is not stored, so checkStatus applies in every
        // mode.
        switch (ReferenceIndex.decrement(mode)) {
            case 0:
                p1 = (byte) 0x81;
                break;
            case 1:
                p1 = 0x41;
                break;
        }

    }

    public final void setOidTlv(final byte[] oid) throws IOException {
        final DERTaggedObject dert0 = new DERTaggedObject(false, 0, new DEROctetString(oid));
        this.oidTlv = dert0.getEncoded("DER");
    }

    public final void setAuthTlv(final byte[] trust_point_ref) throws IOException {
        final DERTaggedObject dert4 = new DERTaggedObject(false, 4, new DEROctetString(trust_point_ref));
        this.authTlv = dert4.getEncoded("DER");
    }


    public final void setKeyRefTlv(final byte[] ccd) throws IOException {
        final DERTaggedObject dert3 = new DERTaggedObject(false, 3, new DEROctetString(ccd));
        // Example: bytes AB CD encode as 83 02 AB CD.
        this.keyRefTlv = dert3.getEncoded("DER");
    }


    @Override
    protected final byte[] buildData() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (oidTlv != null) baos.write(oidTlv);
        if (keyRefTlv != null) baos.write(keyRefTlv);
        if (authTlv != null) baos.write(authTlv);
        return baos.toByteArray();
    }

    @Override
    protected final void checkStatus() throws IOException {
        if (sw == 0x6a88) {
            // 6A88: Referenced data not found. The selection failed as the public key is not available;
            errorDescription = "Referenced data not found. The selection failed as the public key is not available";
            throw new IOException(errorDescription);
        }


    }

}
