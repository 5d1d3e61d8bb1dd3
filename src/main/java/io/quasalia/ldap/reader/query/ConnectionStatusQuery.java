/*
 * Checks whether a connection for the given dc header can be opened. It returns JSON with
 * "connection-status" and "connectedHost", and it takes no parameters and no timeout.
 */
package io.quasalia.ldap.reader.query;

import com.unboundid.ldap.sdk.LDAPException;

import io.quasalia.ldap.connection.LdapConnection;
import io.quasalia.ldap.exception.LdapConnectorException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionStatusQuery implements Query {

    /**
     * Both setters do nothing because the check depends only on the dc header.
     */
    @Override
    public void setQueryParameters(Map<String, Object> queryParameters) { }

    @Override
    public void setResponseTimeout(Integer responseTimeoutMillis) { }

    /**
     * Checks connection to Ldap.
     *
     * @return query response
     */
    @Override
    public JSONObject execute(String dcHeader) throws LdapConnectorException {
        try {
            LdapConnection ldapConnection = new LdapConnection();
            Boolean connectionStatus = ldapConnection.getConnection(dcHeader).isConnected();
            return new JSONObject()
                    .put("connection-status", connectionStatus)
                    .put("connectedHost",ldapConnection.getConnectedHost());
        } catch (LDAPException e) {
            // Only the LDAP message is kept, so ReadRequest can match texts such as "Unable to
            // connect to provided server." to an error code.
            throw new LdapConnectorException(e.getMessage());
        } catch (JSONException e) {
            throw new LdapConnectorException("Error while generating response for request.");
        }
    }

}
