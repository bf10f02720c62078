/*
 * Unchecked exception carrying only a message, for failures the user can correct.
 */
package com.ontotext.trree.plugin.externalsync.api;

/**
 * A connector error caused by what the user asked for, such as a malformed query.
 */
public class ConnectorUserException extends RuntimeException {
    public ConnectorUserException(String message) {
        super(message);
    }
}
