/*
 * Builds a Verify command (INS 0x20) whose P1, P2 and body depend on a 1-based mode, and reads the
 * card's status for that mode. In mode 1 the status becomes a one-byte result in data rather than
 * an error. In other modes a 63Cx status becomes an authentication exception.
 */
package card.apdu;

import de.tsenger.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

public final class AgeVerifyCommand extends ApduCommand {
    public static final byte[] OID_BYTES = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x04, 0x01};


    private byte[] payload = null;

    private int mode;

    public AgeVerifyCommand(final int mode, final boolean request) {
        super(0x20, 00, "Verify");
        this.mode = mode;
        // Mode 1 selects case 0 and mode 2 selects case 1. Mode 0 makes ReferenceIndex.decrement
        // throw NullPointerException, and higher modes leave P1 and P2 at 0.
        switch (ReferenceIndex.decrement(mode)) {
            case 0: {
                p1 = 0b10000000;
                payload = OID_BYTES;
                break;
            }
            case 1: {
                p1 = 0;
                if (request) {
                    p2 = 0b10000000;
                }
                break;
            }
        }

    }

    /**
     * Set payload and wipe.
     */
    public final void setPayload(final byte[] payload) {
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
        // Zeroes the caller's array after copying it, so the caller's bytes are gone afterwards; a
        // call also replaces the fixed bytes that mode 1 set.
        for (int i = 0; i < this.payload.length; i++) payload[i] = 0;
    }

    @Override
    protected final void checkStatus() {

        if (mode == 1) {
            // 36864=90_00=NORMAL END=POSITIVE RESPONSE
            if (sw == 36864) {
                data = new byte[]{0x01};
                errorDescription = "Positive age verification response";
                // Because errorDescription is now set, ApduCommand.send skips its generic table,
                // so both 0x9000 and 0x6300 return normally with data 01 or 00.
                return;
            } else if (sw == 25344) {
                data = new byte[]{0x00};
                errorDescription = "Negative age verification response";
                return;
            }
        } else {

            if ((sw & 0xfff0) == 0x63c0) {
                // Example: sw2 0xC2 gives retries 2 and AuthenticationFailedException(2), while
                // 0xC0 gives 0 and the locked exception.
                int retries = sw2 & 0x0f;
                throw (retries == 0) ? new AuthenticationModeLockedException() : new AuthenticationFailedException(retries);
            }
        }

    }

    @Override
    protected final byte[] buildData() {
        return payload;
    }


}
