/*
 * Base for the card commands. A subclass sets the header bytes in its constructor, supplies the
 * body through buildData and judges the status through checkStatus. send first builds the command
 * or takes a prebuilt one, then resends once with a new le when response.d() is 0x6C. It stores sw
 * and sw2, lets checkStatus claim the status, and otherwise maps it through a fixed table and
 * throws. Finally it gathers the body and any GetResponse follow-ups into data, so getData is only
 * meaningful after send.
 */
package card.apdu;

import checksum.InvalidChecksumException;
import de.tsenger.androsmex.a_2;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;
import logging.ErrorReporter;
import transport.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public abstract class ApduCommand {
    protected String logTag = "Command";

    private final ErrorReporter logger;
    /**
     * Full status word from response.c(); overrides and the table below compare it against whole
     * values such as 0x6A88.
     */
    protected int sw;
    /**
     * Result after send: this response's body joined with any GetResponse data. It is replaced
     * only when that joined body is non-empty, so a value stored by a checkStatus override
     * survives an empty body.
     */
    protected byte[] data = null;
    /**
     * Taken from response.e(); subclasses read it for the variable part of a status, such as the
     * retry count in AgeVerifyCommand.
     */
    protected int sw2 = 0;
    /**
     * A checkStatus override that sets this claims the status. send then skips its table and its
     * IOException, so a non-null value with no throw lets the call succeed.
     */
    protected String errorDescription = null;
    /**
     * Class byte of command
     */
    protected int cla;
    /**
     * ins of command
     */
    protected int ins;
    /**
     * P1 of command
     */
    protected int p1;
    /**
     * P2 of command
     */
    protected int p2;

    /**
     * Passed as the last CommandAPDU argument; send overwrites it with response.e() when it
     * resends.
     */
    protected int le;

    /**
     * Set only by the CommandAPDU constructor; when non-null, send sends it unchanged and never
     * calls buildData.
     */
    private CommandAPDU apdu = null;

    protected ApduCommand() {
        // Leaves INS at 0 and tags the log as PSO; PaceCommand fills in INS, P1 and P2 afterwards.
        this(0, 0, 0, 0, 0, "PSO");
    }

    protected ApduCommand(final int ins, final int p2, final String logTag) {
        // CLA, P1 and le start at 0, so subclasses using this form set P1 or le in their own
        // constructor.
        this(0, ins, 0, p2, 0, logTag);
    }

    protected ApduCommand(final int cla) {
        this(cla, (byte) 0x86, 0, 0, 0, "GeneralAuthenticate");
    }

    ApduCommand(final CommandAPDU cmd) {
        apdu = cmd;
        // logTag still holds its initial value "Command" here, giving the tag
        // "Command.CardCommands".
        this.logTag = logTag + ".CardCommands";
        logger = new ErrorReporter(logTag);
    }

    protected ApduCommand(final int cla, final int ins, final int p1, final int p2, final int le, final String logTag) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
        this.logTag = this.logTag + "." + logTag;
        logger = new ErrorReporter(this.logTag);
    }

    public static ApduCommand create(final CommandAPDU apdu) {
        // The wrapper's checkStatus is empty, so only the generic table in send judges its status.
        return new CardCommand(apdu);
    }

    public final byte[] getData() {
        return data;
    }

    /**
     * Runs one exchange and may send more: a resend with a new le and, recursively, GetResponse
     * commands. It throws IOException for any status the table rejects, after logging it.
     */
    public final void send(final a_2 card) throws IOException, TransportException {
        logger.log("sending command");
        final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        CommandAPDU command = apdu;
        byte[] payload = null;
        if (command == null) {
            // payload stays null for a prebuilt command; the resend branch then rebuilds from
            // apdu's own fields instead.
            payload = buildData();
            command = new CommandAPDU(cla, ins, p1, p2, payload, le);
        }
        ResponseAPDU response = card.a(command);

        // SW1 0x6C: wrong Le, resend with the length given in SW2
        if (response.d() == 0x6c && cla == 0x00) {
            // At most one resend, and only when cla is 0x00, so a chained
            // GeneralAuthenticateCommand (CLA 0x10) never takes this path; le keeps the new value
            // afterwards.
            le = response.e();
            if (apdu == null) {
                command = new CommandAPDU(cla, ins, p1, p2, payload, le);
            } else {
                command = new CommandAPDU(apdu.b(), apdu.d(), apdu.f(), apdu.g(), apdu.c(), le);
            }
            response = card.a(command);
        }
        sw = response.c();
        sw2 = response.e();

        // Example: sw 0x6A82 gives the exception text "SW response 0x6A82 File or application not
        // found".
        String message = "SW response " + String.format("0x%04X", sw);
        try {
            // Runs before the table so a subclass can claim the status or throw its own exception
            // first.
            checkStatus();

            // Any status outside 0x9000 and 0x61xx, including the warnings mapped here, ends in an
            // IOException; 0x61xx goes on to the GetResponse branch below.
            if (errorDescription == null) {

                switch (sw) {
                    // 0x62xx warning in processing the command
                    case 0x6283:
                        errorDescription = "Selected file invalidated";
                        break;
                    // 0x63xx Warning in processing the command and Changing state
                    case 0x6300:
                        errorDescription = "No information given (NV-Ram changed)";
                        break;
                    // 0x65xx Memory failure
                    case 0x6581:
                        errorDescription = "Memory failure";
                        break;
                    // This case and 0x6983 throw a dedicated exception at once instead of reaching
                    // the IOException below.
                    case 0x6688:
                        errorDescription = "Invalid checksum (proprietary)";
                        throw new InvalidChecksumException();
                    // 0x67xx Wrong length
                    case 0x6700:
                        errorDescription = "Wrong length (Lc and/or Le)";
                        break;
                    // 0x68xx Function in CLA is not supported
                    case 0x6882:
                        errorDescription = "Secure messaging not supported";
                        break;
                    case 0x6883:
                        errorDescription = "Last command of the chain expected";
                        break;
                    case 0x6884:
                        errorDescription = "Command chaining not supported";
                        break;
                    // 0x69xx Command not allowed
                    case 0x6982:
                        errorDescription = "Security status not satisfied";
                        break;
                    case 0x6983:
                        errorDescription = "Authentication method blocked";
                        throw new AuthenticationModeLockedException();
                    case 0x6984:
                        errorDescription = "Referenced data reversibly blocked (invalidated)";
                        break;
                    case 0x6985:
                        errorDescription = "Condition of use not satisfied";
                        break;
                    case 0x6986:
                        errorDescription = "Command not allowed (no current EF)";
                        break;
                    case 0x6987:
                        errorDescription = "Expected SM data objects missing (e.g. SM-key, SSC)";
                        break;
                    case 0x6988:
                        errorDescription = "SM data objects incorrect (e. g. wrong TLV-structure in command data)";
                        break;
                    // 0x6Axx Wrong parameter
                    case 0x6A80:
                        errorDescription = "Incorrect parameters in the data field";
                        break;
                    case 0x6A81:
                        errorDescription = "Function not supported";
                        break;
                    case 0x6A82:
                        errorDescription = "File or application not found";
                        break;
                    case 0x6A83:
                        errorDescription = "Record not found";
                        break;
                    case 0x6A84:
                        errorDescription = "There is insufficient memory space in record or file";
                        break;
                    case 0x6A85:
                        errorDescription = "Lc inconsistent with TLV structure";
                        break;
                    case 0x6A86:
                        errorDescription = "Incorrect P1 or P2 parameter";
                        break;
                    case 0x6A87:
                        errorDescription = "Lc inconsistent with P1-P2";
                        break;
                    case 0x6A88:
                        errorDescription = "Referenced data not found";
                        break;
                    case 0x6A89:
                        errorDescription = "File already exists";
                        break;
                    case 0x6A8A:
                        errorDescription = "DF name already exists";
                        break;
                    case 0x6B00:
                        errorDescription = "Wrong parameters P1-P2";
                        break;
                    case 0x6d00:
                        errorDescription = "Instruction (INS) not supported";
                        break;
                    case 0x6e00:
                        errorDescription = "Class (CLA) not supported";
                        break;
                    case 0x6f00:
                        errorDescription = "Command aborted – more exact diagnosis not possible (e.g., operating system error)";
                        break;
                    case 0x9000:
                        errorDescription = "Normal operation. Operation successful";
                        break;
                    default:
                        errorDescription = "Error description not available";
                        break;
                }

                if (sw != 0x9000 && response.d() != 0x61) {
                    throw new IOException(message + (errorDescription == null ? "" : " " + errorDescription));
                }
            }
        } finally {
            // Runs on every exit, including exceptions from checkStatus or the table, so each
            // status is logged once per send.
            logger.log(message + (errorDescription != null ? " " + errorDescription : ""));
        }
        byte[] part = response.b();
        if (part.length > 0) {
            outBuffer.write(part);
        }

        // SW1 0x61: more response data is available, fetch it with a GetResponse-Command
        if (response.d() == 0x61) {
            // The follow-up is itself an ApduCommand, so another 0x61 in its response fetches
            // further data recursively; its data is appended after this response's bytes.
            int bytesToGet = response.e();
            final ApduCommand getResponse = new GetResponseCommand(bytesToGet);
            getResponse.send(card);
            outBuffer.write(getResponse.data);
        }
        outBuffer.close();
        part = outBuffer.toByteArray();
        if (part.length > 0) {
            data = part;
        }

    }

    protected abstract byte[] buildData() throws IOException;

    /**
     * Called once sw and sw2 are set. An override may throw, set errorDescription to take over the
     * status, or do nothing and leave it to the generic table.
     */
    protected abstract void checkStatus() throws IOException;
}
