package io.quasalia.socket;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.quasalia.utils.Constants;

import java.util.Map;

import org.json.JSONObject;

/**
 * One request from the gateway: the id its reply is emitted on, the routing headers, the body
 * handed to the LDAP reader or writer, and the write flag.
 */
public class Message {
    @JsonProperty(Constants.UUID)
    private String id;
    @JsonProperty("headers")
    private Map<String, Object> headers;
    private JSONObject body;
    @JsonProperty(Constants.WRITE_REQUEST)
    private Boolean write;

    public String getId() {
        return id;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public JSONObject getBody() {
        return body;
    }

    @JsonProperty(Constants.REQUEST_BODY)
    private void setBody(Map<String, Object> body) {
        this.body = new JSONObject(body);
    }

    public Boolean isWriteRequest() {
        return write;
    }
}
