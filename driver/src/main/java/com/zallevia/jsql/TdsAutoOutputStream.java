/*
 * Forwards every write, flush and close to the SSL output stream and lets the owning DBComms drop
 * back to plain row streams once pending encrypted data is sent. switchToRow only raises a flag.
 * The next flush pushes buffered bytes through the SSL stream and then repoints dbComm.streamIn
 * and streamOut to the row streams, a single time.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a wrapper for the DBComms output stream. It is needed to handle switching
 * from encrypted to unencrypted communication.
 */
public class TdsAutoOutputStream extends OutputStream {

    private boolean shouldSwitchFromSsl = false;
    private boolean isSwitched          = false;

    private DBComms      dbComm;
    private OutputStream sslStreamOut;
    private OutputStream rowStreamOut;
    private InputStream  rowStreamIn;

    public TdsAutoOutputStream(DBComms dbComm, OutputStream sslStreamOut,
                               OutputStream rowStreamOut,
                               InputStream rowStreamIn) {
        this.dbComm = dbComm;
        this.sslStreamOut = sslStreamOut;
        this.rowStreamOut = rowStreamOut;
        this.rowStreamIn = rowStreamIn;
    }

    @Override
    public void write( byte[] b, int offset, int len ) throws IOException {
        this.sslStreamOut.write( b, offset, len );
    }

    @Override
    public void write( int b ) throws IOException {
        this.sslStreamOut.write( b );
    }

    @Override
    public void write( byte[] b ) throws IOException {
        this.sslStreamOut.write( b );
    }
    
    @Override
    public void flush() throws IOException {
        this.sslStreamOut.flush();
        // Flushing before the swap makes bytes written before switchToRow leave through the SSL
        // stream; isSwitched keeps later flushes from repeating the swap.
        if (shouldSwitchFromSsl && !isSwitched) {
            dbComm.streamIn = rowStreamIn;
            dbComm.streamOut = rowStreamOut;
            isSwitched = true;
        }
    }

    @Override
    public void close() throws IOException {
        // Only the SSL stream is closed here; the row streams stay open.
        sslStreamOut.close();
    }

    public void switchToRow() {
        this.shouldSwitchFromSsl = true;
    }
}
