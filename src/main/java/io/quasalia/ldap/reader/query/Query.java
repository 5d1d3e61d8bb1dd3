package io.quasalia.ldap.reader.query;

import io.quasalia.ldap.exception.LdapConnectorException;

import java.util.Map;

import org.json.JSONObject;

public interface Query {

  /**
   * Executes query.
   *
   * @param dcHeader the dc header.
   * @return query response.
   */
  JSONObject execute(String dcHeader) throws LdapConnectorException;

  /**
   * Sets query parameters.
   *
   * @param queryParameters searchKey and searchSize.
   */
  void setQueryParameters(Map<String, Object> queryParameters) throws LdapConnectorException;

  /**
   * Sets the response timeout for AD search.
   *
   * @param responseTimeoutMillis timeout value.
   */
  void setResponseTimeout(Integer responseTimeoutMillis);
}
