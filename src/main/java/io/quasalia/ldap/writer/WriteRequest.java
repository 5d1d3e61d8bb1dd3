package io.quasalia.ldap.writer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.unboundid.ldap.sdk.LDAPException;

import io.quasalia.ldap.writer.call.RequestBuilder;
import io.quasalia.ldap.writer.call.WriteCall;

import org.json.JSONObject;

/**
 * Request DTO for write requests.
 */
public class WriteRequest {

    // write request type such as add, modify, modifyDN, delete
    @JsonProperty("requestType")
    private String requestType;
    // request object in serialized form
    @JsonProperty("requestObject")
    private String requestObject;
    // Time given to the write request to complete
    private Integer writeResponseTimeout;

    /**
     * Apply write request.
     *
     * @param dcHeader
     *            dc header passed on to the connection
     * @return outcome of request execution
     */
    public JSONObject apply(String dcHeader, boolean isGC) {
        try {
            WriteCall writeCall = RequestBuilder.getRequest(requestType, requestObject, isGC);
            writeCall.setWriteRequestTimeout(writeResponseTimeout);

            return writeCall.execute(dcHeader);
        } catch (LDAPException exception) {
            return WriteCall.createResponse(true, exception);
        }
    }

    public void setResponseTimeout(Integer writeResponseTimeout) {
        this.writeResponseTimeout = writeResponseTimeout;
    }
}
