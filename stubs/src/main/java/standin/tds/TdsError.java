// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.sql.SQLException;

/**
 * An error as SQL Server reports it (number, state, class), and the one place where H2 error codes
 * become the SQL Server numbers the driver maps to SQLStates (208, 207, 2714, 2627, 515, 547, 8152,
 * 1205, ...).
 */
public final class TdsError extends Exception {
    public final int number, state, severity;

    public TdsError(int number, int severity, String message) {
        this(number, 1, severity, message);
    }

    public TdsError(int number, int state, int severity, String message) {
        super(message);
        this.number = number;
        this.state = state;
        this.severity = severity;
    }

    /** Translates an H2 exception (see org.h2.api.ErrorCode). */
    public static TdsError of(SQLException e) {
        String msg = e.getMessage() == null ? e.toString() : e.getMessage();
        int cut = msg.indexOf("; SQL statement:");
        if (cut > 0) msg = msg.substring(0, cut);
        int n;
        switch (e.getErrorCode()) {
            case 42102: case 42103: case 42104: case 90079: case 90013: n = 208; break;  // table/view/schema missing
            case 42122: n = 207; break;                                                // column missing
            case 42101: case 90078: case 42111: case 90045: n = 2714; break;           // already exists
            case 23505: n = 2627; break;                                               // duplicate key
            case 23502: n = 515; break;                                                // NULL not allowed
            case 23503: case 23506: case 23513: case 23514: n = 547; break;            // FK / check
            case 22001: n = 8152; break;                                               // value too long
            case 40001: n = 1205; break;                                               // deadlock
            case 50200: n = 1222; break;                                               // lock timeout
            case 42000: case 42001: n = 102; break;                                    // syntax
            case 22012: n = 8134; break;                                               // divide by zero
            case 22018: case 22007: n = 245; break;                                    // conversion
            case 22003: n = 8115; break;                                               // overflow
            case 90022: n = 195; break;                                                // function missing
            case 57014: n = 3617; break;                                               // cancelled
            default: n = 50000;
        }
        return new TdsError(n, n == 1205 ? 13 : 16, msg);
    }
}
