/*
 * Builds a command through the no-argument base constructor, choosing INS, P1 and P2 from a
 * 1-based mode and a last-command flag. The body is set later through setPayload and sent as
 * given.
 */
package card.apdu;

import java.io.IOException;

public final class PaceCommand extends ApduCommand {


    private int mode = 0;

    private byte[] payload = null;

    public PaceCommand(final int mode, boolean lastCommand) {
        super();
        this.mode = mode;

        // Mode 1: INS 0x2A, P1 0, and P2 0xBE if last, else 0xAE. Mode 2: last gives INS 0x2B, P1
        // 0x02, P2 0x00; otherwise INS 0x2A, P1 0x9E, P2 0x9A. Other modes keep INS 0.
        switch (ReferenceIndex.decrement(mode)) {
            case 0: {
                ins = 0x2a;
                p1 = 0;
                p2 = (lastCommand) ? 0xbe : 0xae;
            }
            break;
            case 1: {
                ins = (lastCommand) ? 0x2b : 0x2a;
                p1 = (lastCommand) ? 0x02 : 0x9e;
                p2 = (!lastCommand) ? 0x9a : 0x00;
            }
            break;
        }
    }

    public final void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    @Override
    protected final void checkStatus() throws IOException {
        // Only mode 2 maps statuses here; in mode 1 every status goes to the generic table.
        switch (mode) {
            case 2: {
                if (sw == 0x6982) {
                    // 6982: Security status not satisfied. The terminal is not authorized to perform the protocol
                    errorDescription = "Security status not satisfied. The terminal is not authorized to perform the protocol";
                    throw new IOException(errorDescription);
                } else if (sw == 0x6A80) {
                    // 6A80: Incorrect parameters in data field. Provided data is invalid
                    errorDescription = "Incorrect parameters in data field. Provided data is invalid";
                    throw new IOException(errorDescription);
                }
                break;
            }

        }
    }

    @Override
    protected final byte[] buildData() {
        return payload;
    }
}
