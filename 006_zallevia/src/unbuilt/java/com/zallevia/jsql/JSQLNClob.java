/*
 * Declares NClob as a JSQLClob, with matching empty and string-valued constructors.
 */
package com.zallevia.jsql;

import java.sql.NClob;

class JSQLNClob extends JSQLClob implements NClob {
    JSQLNClob() {
        super();
    }

    JSQLNClob(String value) {
        super(value);
    }

}
