/*
 * Unchecked exception for failures on the server side that keeps the underlying cause.
 */
package com.ontotext.trree.plugin.externalsync.api;

/**
 * A connector error reported by the server behind the connector.
 */
public class ConnectorServerException extends RuntimeException {
    public ConnectorServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
