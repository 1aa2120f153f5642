/*
 * Requests 8 bytes (le 8) with INS 0x84 and no body; any status goes to the generic table.
 */
package card.apdu;

public final class GetChallengeCommand extends ApduCommand {
    public GetChallengeCommand() {
        super((byte) 0x84, 00, "GetChallenge");
        this.le = 8;
    }

    @Override
    protected final byte[] buildData() {
        return null;
    }

    @Override
    protected final void checkStatus() {
    }
}
