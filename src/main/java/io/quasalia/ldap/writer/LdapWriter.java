/*
 * Turns a JSON write payload into a WriteRequest via the shared Jackson mapper, gives it the
 * configured timeout and runs it with the caller's DC header and global-catalog flag; a payload
 * that cannot be mapped gets an error response wrapping a PROTOCOL_ERROR exception.
 */
package io.quasalia.ldap.writer;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import io.quasalia.ldap.writer.call.WriteCall;
import io.quasalia.utils.JacksonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LdapWriter {

    // Time given to the write request to complete
    private Integer writeRequestTimeout;

    /**
     * The casts expect DirectoryService to be a HashMap holding an Integer; without that section
     * the get throws NullPointerException, and without the key the timeout stays null.
     */
    public LdapWriter(Map<String, Object> config) {
        writeRequestTimeout =
            (Integer)((HashMap) config.get("DirectoryService")).get("writeRequestTimeOutMsec");
    }

    public JSONObject processRequest(JSONObject request, String dcHeader, Boolean isGC) {
        try {
            WriteRequest writeRequest = buildRequest(request);
            // Process write request
            return writeRequest.apply(dcHeader, isGC);
        } catch (IOException e) {
            return WriteCall.createResponse(true, new LDAPException(ResultCode.PROTOCOL_ERROR));
        }
    }

    private WriteRequest buildRequest(JSONObject payload) throws IOException {
        WriteRequest writeRequest = JacksonFactory.getMapper().readValue(payload.toString().getBytes(),
            WriteRequest.class);
        writeRequest.setResponseTimeout(writeRequestTimeout);

        return writeRequest;
    }
}
