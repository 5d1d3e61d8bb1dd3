/*
 * Performs one LDAP add. execute decodes the Base64 request text into an AddRequest, applies the
 * timeout, and sends it over a connection obtained for the DC header and global-catalog flag;
 * success returns the LDAPResult and failure the exception, each wrapped by
 * WriteCall.createResponse.
 */
package io.quasalia.ldap.writer.call;

import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;

import io.quasalia.ldap.connection.LdapConnection;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCall implements WriteCall {

    private String serializedRequest;
    private Integer writeRequestTimeout;
    private boolean isGC;

    private static final Logger logger = LoggerFactory.getLogger(AddCall.class);

    public AddCall(String serializedRequest, boolean isGC) {
        this.serializedRequest = serializedRequest;
        this.isGC = isGC;
    }

    @Override
    public JSONObject execute(String dcHeader) {
        try  {
            LdapConnection ldapConnection = new LdapConnection();
            AddRequest request = (AddRequest) WriteCall.deserialize(serializedRequest);
            logger.info("Write request received {}", request.getDN());
            // The timeout setter has to run before execute: the Integer is unboxed here, so a null
            // value throws NullPointerException, which neither catch handles.
            request.setResponseTimeoutMillis(writeRequestTimeout);
            LDAPResult result = ldapConnection.getConnection(dcHeader, isGC).add(request);
            return WriteCall.createResponse(Boolean.FALSE, result);
        } catch (LDAPException exception) {
            return WriteCall.createResponse(Boolean.TRUE, exception);
        } catch (ClassNotFoundException | IOException e) {
            // Stream and class-resolution failures during decoding become PROTOCOL_ERROR with
            // error true, and the original cause is not reported.
            return WriteCall.createResponse(Boolean.TRUE, new LDAPException(ResultCode.PROTOCOL_ERROR));
        }
    }

    @Override
    public void setWriteRequestTimeout(Integer writeRequestTimeout) {
        this.writeRequestTimeout = writeRequestTimeout;
    }
}
