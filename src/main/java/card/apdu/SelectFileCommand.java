/*
 * Builds a command with INS 0xA4 and P2 0 that sends the caller's body, with P1 0 for mode 1 and
 * P1 4 for mode 2; the generic table judges every status.
 */
package card.apdu;

public final class SelectFileCommand extends ApduCommand {


    public SelectFileCommand(final int mode, final byte[] payload) {
        super((byte) 0xa4, 0x00, "SelectFile");
        this.payload = payload;
        switch (ReferenceIndex.decrement(mode)) {
            // Select ID / ShortFileID
            case 0: {
                p1 = 0;
                break;
            }
            // Select DF identified by a name (DF Name)
            case 1: {
                p1 = 4;
                break;
            }
        }
    }

    private byte[] payload;

    @Override
    protected final byte[] buildData() {
        return payload;
    }

    @Override
    protected final void checkStatus() {

    }
}
