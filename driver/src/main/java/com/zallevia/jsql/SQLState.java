package com.zallevia.jsql;

import java.util.Locale;

/**
 * SQLSTATE codes this driver reports, each holding its five-character code.
 */
enum SQLState {
    CONNECTION_CANT_ESTABLISH("08001"), CONNECTION_FAILURE("08006"),
    INVALID_DESCRIPTOR_INDEX("07009"),
    FUNCTION_SEQUENCE_ERROR("HY010"),
    SYNTAX_ERROR_OR_ACCESS_VIOLATION("42000"), TABLE_ALREADY_EXISTS_XOPEN("42S01"), TABLE_NOT_FOUND_XOPEN("42S02"), COLUMN_NOT_FOUND_XOPEN("42S22"),
    INTEGRITY_CONSTRAINT_VIOLATION("23000"),
    STRING_DATA_RIGHT_TRUNCATED("22001"), SERIALIZATION_FAILURE_SQL2003("40001");

    private final String sqlState;

    SQLState(String sqlState) {
        this.sqlState = sqlState;
    }

    /**
     * Maps a server error number to a SQLSTATE. The same number can map differently by mode: 208
     * gives 42S02 in X/Open mode and 42000 otherwise.
     */
    static String generateStateCode(int errNum, int databaseState, boolean isXopen) {
        if (isXopen) {
            switch (errNum) {
                case 2714:
                    return TABLE_ALREADY_EXISTS_XOPEN.getSQLState();

                //Invalid object name
                case 208:
                    return TABLE_NOT_FOUND_XOPEN.getSQLState();

                //Invalid column name
                case 207:
                    return COLUMN_NOT_FOUND_XOPEN.getSQLState();

                case 18456:
                case 4060:
                    return CONNECTION_CANT_ESTABLISH.getSQLState();
                default:
                    // Generic message, something's gone wrong
                    return SYNTAX_ERROR_OR_ACCESS_VIOLATION.getSQLState();
            }
        } else {
            switch (errNum) {
                case 8152:
                    return STRING_DATA_RIGHT_TRUNCATED.getSQLState();

                case 208:
                    return SYNTAX_ERROR_OR_ACCESS_VIOLATION.getSQLState();

                //Constraint violation
                case 2627:
                case 2601: //Cannot insert duplicate key row in object ...
                case 547: // DELETE statement conflicted with COLUMN REFERENCE constraint ...
                case 515:
                    return INTEGRITY_CONSTRAINT_VIOLATION.getSQLState();
                //transaction was deadlocked on lock resources with another process and has been chosen as the deadlock victim. Rerun the transaction.
                case 1205:
                    return SERIALIZATION_FAILURE_SQL2003.getSQLState();

                //There is already an object named '...' in the database.
                case 2714:
                    return SYNTAX_ERROR_OR_ACCESS_VIOLATION.getSQLState();
                default:
                    // Unmapped errors fall back to the server's state number, e.g. databaseState 1
                    // gives "S0001".
                    return String.format(Locale.ROOT, "S%04d", databaseState);
            }
        }
    }

    String getSQLState() {
        return sqlState;
    }
}
