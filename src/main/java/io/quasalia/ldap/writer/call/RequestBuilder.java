/*
 * Chooses the WriteCall class for a request type name, handing each the serialized body and
 * global-catalog flag unchanged; the caller sets the timeout afterwards.
 */
package io.quasalia.ldap.writer.call;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * Write Request generator.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    public static WriteCall getRequest(String requestType, String body, boolean isGC)
        throws LDAPException {
        switch (requestType) {
            case "modify":
                return new ModifyCall(body, isGC);

            case "modifyDN":
                return new ModifyDNCall(body, isGC);

            case "search":
                return new SearchCall(body, isGC);

            case "add":
                return new AddCall(body, isGC);

            case "delete":
                return new DeleteCall(body, isGC);

            // Other names, including differently cased ones, throw PROTOCOL_ERROR, which
            // WriteRequest.apply returns as an error response; a null type fails earlier with
            // NullPointerException.
            default:
                throw new LDAPException(ResultCode.PROTOCOL_ERROR);
        }
    }
}
