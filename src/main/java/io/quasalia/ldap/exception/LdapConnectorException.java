/*
 * Checked exception for the LDAP connector that holds a message and an optional cause; when a
 * cause is given, the stored message also carries the cause's own message.
 */
package io.quasalia.ldap.exception;

/**
 * Custom exception class specific for Ldap-Connector
 */
public class LdapConnectorException extends Exception {

    final String errorMessage;
    final Throwable exception;

    public LdapConnectorException(String errorMessage) {
        this(errorMessage, null);
    }

    public LdapConnectorException(String errorMessage, Throwable e) {
        if (e == null) {
            this.errorMessage = errorMessage;
            this.exception = null;
        } else {
            this.exception = e;
            // With a cause, the message comes out as, for example, "Exception caught ; Message:
            // bad payload ; Details: Unexpected character" instead of the bare text.
            this.errorMessage = String.format("Exception caught ; Message: %s ; Details: %s", errorMessage, e.getMessage());
        }
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Returns the field built in the constructor, since the message is not handed to the
     * superclass.
     */
    @Override
    public String getMessage() {
        return errorMessage;
    }
}
