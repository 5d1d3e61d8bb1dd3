/*
 * Turns a JSON read-request payload into a ReadRequest through the shared Jackson mapper, gives it
 * the read timeout from configuration, and runs it against the given dc header and base DN. If the
 * payload cannot be deserialized, the LdapConnectorException is caught and an object with "error"
 * true and "errorDesc" is returned instead of an exception.
 */
package io.quasalia.ldap.reader;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.quasalia.ldap.exception.LdapConnectorException;
import io.quasalia.utils.JacksonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP Reader.
 *
 */
public class LdapReader {
    private Integer readRequestTimeout;
    private static final Logger logger = LoggerFactory.getLogger(LdapReader.class);

    public LdapReader(Map<String, Object> config) {
        // Needs a "DirectoryService" entry that is a HashMap; if that entry is missing, a
        // NullPointerException is thrown here, and a non-Integer timeout gives a
        // ClassCastException.
        readRequestTimeout = (Integer) ((HashMap) config.get("DirectoryService")).get("readRequestTimeOutMsec");
    }

    /**
     * It executes the specified read-request payload and sends the response.
     *
     * @param payload read request specified in SDK
     * @return query response
     */
    public JSONObject processRequest(JSONObject payload, String dcHeader, String baseDN) {
        try {
            ReadRequest request = buildRequest(payload);
            // ReadRequest.apply turns its own query failures into error-shaped JSON, so this catch
            // only sees failures from buildRequest.
            return request.apply(dcHeader, baseDN);
        } catch (LdapConnectorException ex) {
            JSONObject error = new JSONObject();
            error.put("errorDesc", ex.getMessage());
            error.put("error", true);
            return error;
        }
    }

    /**
     * It is used to build the read request object for Ldap.
     *
     * @param payload read request specified in SDK
     * @return read request
     */
    private ReadRequest buildRequest(JSONObject payload) throws LdapConnectorException {
        try {
            // The payload is serialized back to bytes so the Jackson mapper can bind it to
            // ReadRequest's annotated setters.
            ReadRequest readRequest = JacksonFactory.getMapper().readValue(payload.toString().getBytes(), ReadRequest.class);
            // The timeout is not part of the payload, so it is set only after deserialization.
            readRequest.setResponseTimeout(this.readRequestTimeout);
            return readRequest;
        } catch (JsonParseException e) {
            logger.error("Error while parsing config file: {}", e.getMessage());
            throw new LdapConnectorException("Exception caught while parsing request payload. Please check JSON format for request.", e);
        } catch (JsonMappingException e) {
            logger.error("Error while parsing config file: {}", e.getMessage());
            throw new LdapConnectorException("Exception caught while mapping request payload. Please check JSON format for request.", e);
        } catch (IOException e) {
            throw new LdapConnectorException("Exception caught while reading read request. Please check JSON format for request.", e);
        }
    }

}
