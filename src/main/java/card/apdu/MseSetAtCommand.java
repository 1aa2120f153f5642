/*
 * Builds the command logged as MSESetAT (INS 0x22, P2 0xA4), whose P1 follows a 1-based mode and
 * whose body is a run of DER tag-length-value objects. Each setter encodes one object into its own
 * field, overwriting any earlier value. buildData joins the fields that are set in a fixed order,
 * whatever order the setters ran in. checkStatus turns selected 6Axx, 63Cx and 6283 statuses into
 * IOException; the last two apply only in mode 1.
 */
package card.apdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

import app.keyencoding.AuthorizationBits;
import app.keyencoding.AuthorizationTemplate;
import app.keyencoding.EacOids;

public final class MseSetAtCommand extends ApduCommand {
    private byte[] oid = null;
    private byte[] passwordTlv = null;
    private byte[] domainRefTlv = null;
    private byte[] terminalTlv = null;
    private byte[] certificateTlv = null;
    private byte[] keyRefTlv = null;
    private byte[] auxData = null;

    /**
     * Kept after construction because setKeyReference, setPassword and checkStatus branch on it.
     */
    private int mode = 0;

    public MseSetAtCommand(final int mode) {
        super(0x22, (byte) 0xa4, "MSESetAT");
        this.mode = mode;
        // Modes 1 to 5 give P1 0xC1, 0x41, 0x81, 0x01 and 0xC1. Any other nonzero mode keeps P1 at
        // 0, and mode 0 throws NullPointerException from ReferenceIndex.decrement.
        switch (ReferenceIndex.decrement(mode)) {
            // PACE
            case 0:
                p1 = (byte) 0xc1;
                break;
            case 1:
                p1 = 0x41;
                break;
            case 2:
                p1 = (byte) 0x81;
                break;
            case 3:
                p1 = 0x01;
                break;
            case 4:
                p1 = (byte) 0xc1;
                break;
        }
    }

    public final void setOid(final ASN1ObjectIdentifier oid) throws IOException {
        // Implicit tagging replaces the OID's universal tag with context tag [0], so the encoding
        // starts with 0x80.
        final DERTaggedObject dert0 = new DERTaggedObject(false, 0, oid);
        this.oid = dert0.getEncoded("DER");
    }


    public final void setKeyReference(final int keyRef) throws IOException {
        // Example for keyRef 5: implicit [1] gives 81 01 05. Mode 2 wraps that explicitly in [0]
        // (A0 03 81 01 05), mode 4 wraps it in [1] (A1 03 81 01 05), and other modes keep the bare
        // form.
        DERTaggedObject tlv = new DERTaggedObject(false, 1, new ASN1Integer(keyRef));
        switch (ReferenceIndex.decrement(mode)) {
            case 1:
                tlv = new DERTaggedObject(true, 0, tlv);
                break;
            case 3:
                tlv = new DERTaggedObject(true, 1, tlv);
                break;
        }
        this.keyRefTlv = tlv.getEncoded("DER");
        // Changes only the outermost tag byte: 0x81 becomes 0xC1, 0xA0 becomes 0xE0 and 0xA1
        // becomes 0xE1.
        this.keyRefTlv[0] |= 0x40;
    }


    public final void setDomainRef(final byte[] domainRef) throws IOException {

        // Example: bytes 01 02 encode as 84 02 01 02.
        final DERTaggedObject dert4 = new DERTaggedObject(false, 4, new DEROctetString(domainRef));
        this.domainRefTlv = dert4.getEncoded("DER");
    }


    /**
     * Sets the domain parameter reference for brainpoolp256r1.
     */
    public final void setDomainRefFromParam() throws IOException {
        int index;
        // The switch argument is the constant ReferenceIndex.decrement(2), which is 1, so index is
        // always 13 and the object encodes as 84 01 0D.
        switch (ReferenceIndex.decrement(2)) {
            case 0:
                index = 12;
                break;
            case 1:
                index = 13;
                break;
            case 2:
                index = 14;
                break;
            case 3:
                index = 15;
                break;
            case 4:
                index = 16;
                break;
            case 5:
                index = 17;
                break;
            case 6:
                index = 18;
                break;
            default:
                throw new IllegalArgumentException("DOMAIN_REFERENCE  value '" + CurveNames.getCurveName(2) + "' invalid");
        }
        DERTaggedObject dert4 = new DERTaggedObject(false, 4, new ASN1Integer(index));
        this.domainRefTlv = dert4.getEncoded("DER");
    }

    public final void setDomainRefDefault() throws IOException {
        // 799 is 0x031F, so the object encodes as 84 02 03 1F.
        final int index = 799;
        final DERTaggedObject dert4 = new DERTaggedObject(false, 4, new ASN1Integer(index));
        this.domainRefTlv = dert4.getEncoded("DER");
    }


    public final void setTerminalAuthTemplate(final int certificateProfileIdentifier) throws IOException {
        ASN1ObjectIdentifier oid = null;
        byte[] authorizations = null;
        if (certificateProfileIdentifier == 0) {
            // throw null raises NullPointerException, so identifier 0 fails before any encoding.
            throw null;
        }

        // Identifiers 1 to 3 each pick an OID constant and authorization bytes, which
        // AuthorizationTemplate then encodes into terminalTlv.
        switch (certificateProfileIdentifier) {
            case 1:
                oid = EacOids.AUTHENTICATION_TERMINAL;
                authorizations = new byte[]{0, 2, (byte) 0xff, (byte) 0xff, (byte) 0xff};
                break;
            case 2:
                oid = EacOids.INSPECTION_SYSTEM;
                authorizations = new byte[]{35};
                break;
            case 3:
                oid = EacOids.SIGNATURE_TERMINAL;
                authorizations = new byte[]{2};
                break;
        }

        this.terminalTlv = new AuthorizationTemplate(oid, new AuthorizationBits(authorizations)).toASN1Primitive().getEncoded("DER");
    }

    public final void setPassword(final Object passwd) throws IOException {
        DERTaggedObject passwordTlv = null;
        // Only modes 1, 3 and 5 accept a password; any other mode is rejected before the value's
        // type is looked at.
        if (mode != 1 && mode != 3 && mode != 5) {
            throw new IllegalArgumentException("For PACE: PACE_PASSWORD enum, for Terminal Authentication: ISO 8859-1 encoded name (String) ");
        }

        // Mode 1 needs a PacePasswordType and mode 3 a byte array, each tagged implicit [3]. Mode
        // 5 casts to byte[] with no check, so another type there throws ClassCastException.
        // Example: PIN in mode 1 gives 83 01 03.
        if (passwd instanceof PacePasswordType && mode == 1) {
            //case PACE_PASSWORD
            passwordTlv = new DERTaggedObject(false, 3, new ASN1Integer(((PacePasswordType) passwd).value));
        } else if (passwd instanceof byte[] && mode == 3) {
            passwordTlv = new DERTaggedObject(false, 3, new DEROctetString((byte[]) passwd));
        } else if (mode == 5) {
            passwordTlv = new DERTaggedObject(false, 3, new DEROctetString((byte[]) passwd));
        } else {
            throw new IllegalArgumentException("For PACE: PACE_PASSWORD enum, for Terminal Authentication: ISO 8859-1 encoded name (String) ");
        }

        this.passwordTlv = passwordTlv.getEncoded("DER");
    }

    public final void setAuxData(final byte[] auxData) {
        // Stored as given and written into the body unchanged, so the caller supplies
        // already-encoded bytes and must not change the array before send.
        this.auxData = auxData;
    }

    public final void setCertificate(final byte[] encodedCert) throws IOException {
        // Tag number 17 fits in one byte, so the encoding starts with 0x91.
        final DERTaggedObject dert11 = new DERTaggedObject(false, 17, new DEROctetString(encodedCert));
        this.certificateTlv = dert11.getEncoded("DER");
    }


    @Override
    protected final byte[] buildData() throws IOException {
        // Gives an empty array when no setter was called.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (oid != null) baos.write(oid);
        if (passwordTlv != null) baos.write(passwordTlv);
        if (auxData != null) baos.write(auxData);
        if (certificateTlv != null) baos.write(certificateTlv);
        if (terminalTlv != null) baos.write(terminalTlv);
        if (domainRefTlv != null) baos.write(domainRefTlv);
        if (keyRefTlv != null) baos.write(keyRefTlv);
        return baos.toByteArray();
    }

    @Override
    protected final void checkStatus() throws IOException {
        // Only sw2 values 0x80 and 0x88 get a description here; other 6Axx statuses fall through
        // to the generic table in ApduCommand.send.
        if ((sw & 0xff00) == 0x6a00) {
            switch (sw2) {
                // 6A80: Incorrect parameters in the command data field. Algorithm not supported or initialization failed. Terminal Type indicated by Certificate Holder Authorization Template is not authorized to use referenced password. (PACE)
                case 0x80:
                    errorDescription = "Incorrect parameters in the command data field.\n–Algorithm not supported or initialization failed.\n–Terminal Type indicated by Certificate Holder Authorization Template is not authorized to use referenced password. (PACE)";
                    break;

                // 6A88: Referenced data not found. The referenced data (i.e. password, private key, public key, domain parameter) is not available.
                case 0x88:
                    errorDescription = "Referenced data not found. The referenced data (i.e. password, private key, public key, domain parameter) is not available.";
                    break;
            }

        } else if ((sw & 0xfff0) == 0x63c0 && mode == 1) {
            // 63Cx: Warning. The password has been selected
            errorDescription = "Warning. The password has been selected: ";
            // Any 63Cx in mode 1 sets the base message and so always throws; sw2 values 0xC1 and
            // 0xC0 add detail to it.
            switch (sw2) {
                case 0xc1:
                    errorDescription += "\nThe password is suspended. The password MUST be resumed";
                    break;
                case 0xc0:
                    errorDescription += "\nThe password is blocked. The password MUST be unblocked";
                    break;
            }
        } else if (sw == 0x6283 && mode == 1) {
            // 6283: Warning. The password is deactivated
            errorDescription = "Warning. The password is deactivated.";

        }


        // Throwing here means these statuses never reach the generic table.
        if (errorDescription != null) {
            throw new IOException(errorDescription);
        }
    }


    public enum PacePasswordType {
        MRZ(0x01), CAN(0x02), PIN(0x03), PUK(0x04);

        /**
         * setPassword encodes this as the INTEGER inside the password object in mode 1.
         */
        int value = 0;

        PacePasswordType(int value) {
            this.value = value;
        }
    }
}
