/*
 * Defines an SQLException subclass that logs itself at WARNING on the package's SQLException
 * logger while it is being built; the no-argument constructor is the only one that skips this.
 * Constructors taking an IOBuffer prefix the log line with the buffer's instance id. The
 * StreamMessage constructor derives the message, SQLState and vendor code from a server message
 * and keeps its class level, which isFatalError reads.
 */
package com.zallevia.jsql;

import com.zallevia.jsql.tokenstream.StreamMessage;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSQLException extends SQLException implements Serializable {

    private static final Logger logger = Logger.getLogger(JSQLException.class.getPackage().getName() + "." + SQLException.class.getSimpleName());

    /**
     * Set only by the StreamMessage constructor; it stays 0 for every other constructor, so those
     * exceptions never count as fatal.
     */
    private int classLevel;

    public JSQLException() {
    }

    public JSQLException(String reason) {
        super(reason);
        logException(reason);
    }

    public JSQLException(String reason, IOBuffer ioBuffer) {
        super(reason);
        logException(reason, ioBuffer);
    }

    public JSQLException(String reason, String sqlState) {
        super(reason, sqlState);
        logException(reason);
    }

    public JSQLException(String reason, String sqlState, IOBuffer ioBuffer) {
        super(reason, sqlState);
        logException(reason, ioBuffer);
    }

    public JSQLException(String reason, String sqlState, Throwable cause) {
        super(reason, sqlState, cause);
        logException(reason);
    }

    public JSQLException(String reason, String sqlState, Throwable cause, IOBuffer ioBuffer) {
        super(reason, sqlState, cause);
        logException(reason, ioBuffer);
    }

    public JSQLException(String reason, Throwable cause) {
        super(reason, cause);
        logException(reason);
    }

    public JSQLException(String reason, Throwable cause, IOBuffer ioBuffer) {
        super(reason, cause);
        logException(reason, ioBuffer);
    }

    public JSQLException(Throwable cause) {
        super(cause);
        logException(cause.toString());
    }

    public JSQLException(Throwable cause, IOBuffer ioBuffer) {
        super(cause);
        logException(cause.toString(), ioBuffer);
    }

    public JSQLException(StreamMessage streamMessage, boolean isXopen, IOBuffer ioBuffer) {
        // The message number becomes the vendor error code, and SQLState.generateStateCode builds
        // the SQLState from the number, the message state and the isXopen flag.
        super(streamMessage.getMessage(), SQLState.generateStateCode(streamMessage.getNumber(), streamMessage.getState(), isXopen), streamMessage.getNumber());
        this.classLevel = streamMessage.getClassLevel();
        logException(streamMessage.getMessage(), ioBuffer);
    }

    boolean isFatalError() {
        // Severity class 19 or higher counts as fatal, e.g. 18 gives false and 19 gives true.
        return classLevel >= 19;
    }

    private void logException(String reason) {
        // Passing this as the thrown object attaches the exception's own stack trace to the log
        // record.
        logger.log(Level.WARNING, "SQLException: " + reason, this);
    }

    private void logException(String reason, IOBuffer ioBuffer) {
        // A null buffer gives an empty tag, so the line reads "SQLException: reason".
        logger.log(Level.WARNING, "SQLException:" + ((ioBuffer == null) ? "" : ioBuffer.instanceId()) + " " + reason, this);
    }


}
