/*
 * Represents a JDBC savepoint that is either named or numbered, never both. A non-null name makes
 * getSavepointId throw, and a null name makes getSavepointName throw. toString and getLabel give
 * its identifying text: the name itself, or "S" followed by the id.
 */
package com.zallevia.jsql;

import java.sql.Savepoint;

class JSQLSavepoint implements Savepoint {
    private final JSQLConnection connection;

    private final int savepointId;

    private final String savepointName;

    // named savepoint, or unnamed when name is null: it takes the connection's next id
    JSQLSavepoint(JSQLConnection connection, String name) {
        // getNextSavepointId is called only for a null name, so a named savepoint draws no id from
        // the connection and keeps 0.
        this(connection, name == null ? connection.getNextSavepointId() : 0, name);
    }

    // unnamed savepoint
    JSQLSavepoint(JSQLConnection connection, int id) {
        this(connection, id, null);
    }

    JSQLSavepoint(final JSQLConnection connection, int id, String name) {
        this.connection = connection;
        this.savepointId = id;
        this.savepointName = name;
    }

    public int getSavepointId() throws JSQLException {
        if (savepointName != null) {
            throw new JSQLException("Savepoint is named " + savepointName);
        }
        return savepointId;
    }

    public String getSavepointName() throws JSQLException {
        if (savepointName == null) {
            throw new JSQLException("Savepoint is not named");
        }
        return savepointName;
    }

    // the label sent in SAVE TRAN and ROLLBACK TRAN
    String getLabel() {
        return toString();
    }

    public String toString() {
        // An unnamed savepoint with id 3 gives "S3", while one named "before_update" gives
        // "before_update".
        return (savepointName == null) ? "S" + savepointId : savepointName;
    }
}
