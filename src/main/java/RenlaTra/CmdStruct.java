package RenlaTra;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

public class CmdStruct {

    private final Semaphore cmdStrucLock = new Semaphore(1, true);  // is this cmdStruc locked ?

    public BlockingQueue<String> liveResponseStrs = null; // used to send Grouped live back end cmd responses when needed 
    public CmdStructResponseCodes internalResponseCode;     // --- used to convey back end processor handler calls error codes to caller processes when necessary...

    public String originalCmd;
    public boolean defaultDeviceIsValid = true;
    public String command;              // specifies command string wo/parms
    public List<String> longCommand;    // specifies command string -includes parms
    public List<String> response;       // specifies command response strings if any...
    public String backEndDeviceHandler;
    public byte[] bArray;               // used to pass command data to a back end device handler...
    public ByteBuffer bBuffer = null;   // uses to pass comman data to a back end device handler...
    public int action;                  // defines the command action requests by the caller


    //-- ctor
    public CmdStruct() {
        init("");
    }

    public CmdStruct(String command) {
        init(command);
    }

    public CmdStruct(String command, String response) {
        init(command);
        this.response.add(response);
    }

    private void init(String command) {
        this.command = command;
        longCommand = new ArrayList<>();
        response = new ArrayList<>();
        bArray = null;
        backEndDeviceHandler = null;
        action = -1;
    }

    /**
     * Replies go to the live queue when one is set and to response otherwise, never both. put
     * waits while a bounded queue is full, and if interrupted the string is kept nowhere.
     */
    public void addReplyStr(String s) {
        if (liveResponseStrs != null) {
            try {
                liveResponseStrs.put(s);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            response.add(s);
        }
    }

    /**
     * Only one level is kept: a second call overwrites originalCmd with the already replaced
     * command.
     */
    public void replaceCommand(String newCmd) {
        originalCmd = command;
        command = newCmd;
    }

    /**
     * Single permit and not reentrant, so a thread that locks twice without unlocking blocks
     * forever.
     */
    public void lockCmdStruc() {
        cmdStrucLock.acquireUninterruptibly();
    }

    /**
     * Pair each call with exactly one lockCmdStruc, because an extra release leaves more than one
     * permit.
     */
    public void unlockCmdStruc() {
        cmdStrucLock.release();
    }
}
