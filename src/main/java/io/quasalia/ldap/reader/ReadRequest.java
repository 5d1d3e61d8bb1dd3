package io.quasalia.ldap.reader;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.quasalia.ldap.exception.LdapConnectorException;
import io.quasalia.ldap.reader.query.Query;
import io.quasalia.ldap.reader.query.QueryObjectBuilder;
import io.quasalia.utils.Constants;

import java.util.Map;

import org.json.JSONObject;

/**
 * ReadRequest class contains the information used to read data
 * from Ldap.
 */
public class ReadRequest {
    private Integer responseTimeout;
    @JsonProperty("query")
    private String query = "";
    @JsonProperty("queryParameters")
    private Map<String, Object> queryParameters;
    @JsonProperty("source")
    private String source;

    /**
     * It uses Ldap query object to fetch the response.
     *
     * @return query response
     */
    public JSONObject apply(String dcHeader, String baseDN) {
        try {
            Query queryObject = QueryObjectBuilder.getQueryObject(query, queryParameters, baseDN);
            queryObject.setResponseTimeout(responseTimeout);
            JSONObject response = queryObject.execute(dcHeader);
            return response(null, false, response);
        } catch (LdapConnectorException e) {
            return response(e.getMessage(), true, null);
        }
    }

    private JSONObject response(String errorDesc, Boolean error, JSONObject responseMessage) {
        JSONObject response = new JSONObject();
        if (Boolean.FALSE.equals(error)) {
            response.put("error", false);
            response.put("responseMessage", responseMessage);
        } else {
            response.put("error", true);
            response.put("errorDesc", errorDesc);
        }
        if (errorDesc != null) {
            if (errorDesc.equals("Unable to connect to provided server.")) {
                response.put("errorCode", Constants.UNABLE_TO_CONNECT_TO_HOST_RESULT_CODE);
            } else if (errorDesc.equals("Invalid AD credentials provided. Please check configuration file. ")) {
                response.put("errorCode", Constants.INCORRECT_CREDENTIALS_RESULT_CODE);
            }
        }
        return response;
    }

    /**
     * Sets response timeOut with value provided in configuration.
     *
     * @param responseTimeout request and connection timeOut.
     */
    public void setResponseTimeout(Integer responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Gets response timeOut specified for request and connection.
     *
     * @return responseTimeOut
     */
    public Integer getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * Gets Ldap query.
     *
     * @return query value.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Get query parameter values for search query .
     *
     * @return queryParameters.
     */
    public Map<String, Object> getQueryParameters() {
        return queryParameters;
    }

    /**
     * Gets read request source.
     *
     * @return read request source.
     */
    public String getSource() {
        return source;
    }

    /***
     * Sets query.
     * @param query Ldap query to be executed.
     */
    @JsonProperty("query")
    private void setQuery(String query) {
        this.query = query;
    }

    /***
     * Sets query parameters.
     * @param queryParameters values for search query
     */
    @JsonProperty("queryParameters")
    private void setQueryParameters(Map<String, Object> queryParameters) {
        this.queryParameters = queryParameters;
    }

    /**
     * Sets source.
     *
     * @param source request source.
     */
    @JsonProperty("source")
    private void setSource(String source) {
        this.source = source;
    }
}
