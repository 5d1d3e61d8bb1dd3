/*
 * Maps a query name to the Query object that answers it. The names search, get-OU, get-DL and
 * get-SG all yield an LdapObjectClassQuery holding that name with the parameters and base DN,
 * while the remaining names get query objects built from only the inputs they use.
 */
package io.quasalia.ldap.reader.query;

import io.quasalia.ldap.exception.LdapConnectorException;

import java.util.Map;

public final class QueryObjectBuilder {
    private static final String GET_CHILD_DOMAIN = "get-child-domain";

    private QueryObjectBuilder() {
    }

    public static Query getQueryObject(String query, Map<String, Object> queryParameters, String baseDN)
        throws LdapConnectorException {
        switch (query) {
            case "search":
                return new LdapObjectClassQuery(query, queryParameters, baseDN);

            case "get-OU":
                return new LdapObjectClassQuery("get-OU", queryParameters, baseDN);

            case "get-DL":
                return new LdapObjectClassQuery("get-DL", queryParameters, baseDN);

            case "get-SG":
                return new LdapObjectClassQuery("get-SG", queryParameters, baseDN);

            case "get-connection-status":
                return new ConnectionStatusQuery();

            case "get-customAttribute":
                return new GetCustomAttribute("get-customAttribute", queryParameters);

            case GET_CHILD_DOMAIN:
                return new GetChildDomain(baseDN);

            // Matching is exact and case-sensitive, so get-ou falls here and becomes an
            // LdapConnectorException; a null query throws NullPointerException from the switch
            // first.
            default:
                throw new LdapConnectorException(String.format(
                    "Requested query \"%s\" not supported", query));
        }
    }
}
