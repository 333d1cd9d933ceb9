/*
 * Forwards every write, flush and close to the SSL output stream. A call to switchToRow only
 * raises a flag. The next flush then points dbComm's streamIn and streamOut at the plain-text row
 * streams, so the connection leaves SSL only once the pending encrypted output has been sent.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TdsAutoOutputStream extends OutputStream {
    private DBComms dbComm;

    private OutputStream sslStreamOut; //ssl
    private OutputStream rowStreamOut;//plain text

    private InputStream rowStreamIn;

    private boolean shouldSwitchFromSsl = false;
    private boolean isSwitched = false;

    TdsAutoOutputStream(DBComms dbComm, OutputStream sslStreamOut, OutputStream rowStreamOut, InputStream rowStreamIn) {
        this.dbComm = dbComm;
        this.sslStreamOut = sslStreamOut;
        this.rowStreamOut = rowStreamOut;
        this.rowStreamIn = rowStreamIn;
    }


    @Override
    public void write(int i) throws IOException {
        sslStreamOut.write(i);
    }

    @Override
    public void write(byte[] b) throws IOException {
        sslStreamOut.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        sslStreamOut.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        sslStreamOut.flush();
        // The SSL stream is flushed before the swap so that all bytes written so far go out
        // encrypted. isSwitched limits the swap to one time, so later flushes only flush the SSL
        // stream.
        if (shouldSwitchFromSsl && !isSwitched) {
            dbComm.streamIn = rowStreamIn;
            dbComm.streamOut = rowStreamOut;
            isSwitched = true;
        }
    }

    @Override
    public void close() throws IOException {
        sslStreamOut.close();
    }

    void switchToRow() {
        shouldSwitchFromSsl = true;
    }


}
