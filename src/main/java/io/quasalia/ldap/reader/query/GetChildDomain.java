/*
 * Searches the subtree under the base DN for computer entries with primaryGroupID 516 and collects
 * the DC= part of each entry's distinguishedName. The result is one JSON object whose only key is
 * the base DN and whose value is the list of those parts. The base DN comes only from the
 * constructor, and the query parameters and response timeout are ignored.
 */
package io.quasalia.ldap.reader.query;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import io.quasalia.ldap.connection.LdapConnection;
import io.quasalia.ldap.exception.LdapConnectorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get child domain query. Returning child Domain using the GC follows: Search filter:
 * (&(objectClass=computer)(primaryGroupID=516))
 */
public class GetChildDomain implements Query {

  private static final Logger logger = LoggerFactory.getLogger(GetChildDomain.class);

  private static final String SEARCH_FILTER = "(&(objectClass=computer)(primaryGroupID=516))";
  private static final String[] ATTRIBUTES = {"name", "distinguishedName"};
  /**
   * Used both as the root of the search and as the key of the response.
   */
  private String baseDN;

  public GetChildDomain(String domain) {
    this.baseDN = domain;
  }

  /**
   * Searches Active Directory for the specified query.
   *
   * @return query response
   * @throws LdapConnectorException
   */
  @Override
  public JSONObject execute(String dcHeader) throws LdapConnectorException {
    logger.info("Start fetching all the child domain from its parent domain using GC");
    LdapConnection ldapConnection = new LdapConnection();
    JSONObject rootChild = new JSONObject();
    try {
      LDAPConnection connection = ldapConnection.getConnection(dcHeader);
      SearchResult searchResult =
          connection.search(baseDN, SearchScope.SUB, SEARCH_FILTER, ATTRIBUTES);
      List<String> childrenDomainComponents = new ArrayList<>();
      for (SearchResultEntry entry : searchResult.getSearchEntries()) {
        Attribute distinguishedNameAttr = entry.getAttribute("distinguishedName");
        // Entries without a distinguishedName are skipped.
        if (distinguishedNameAttr != null) {
          String distinguishedName = distinguishedNameAttr.getValue();
          String domainComponent = extractDomainComponent(distinguishedName);
          // extractDomainComponent returns an empty string rather than null when there is no DC=
          // part, so such an entry adds "" to the list.
          if (domainComponent != null) {
            childrenDomainComponents.add(domainComponent);
          }
        }
      }
      // Duplicate components are kept, so two domain controllers in one child domain add the same
      // string twice.
      rootChild.put(baseDN, childrenDomainComponents);
      return rootChild;
    } catch (LDAPException e) {
      logger.info("A ldap exception occured while try to search child domain: {}", e.getMessage());
      // The LDAP message is rethrown without the original exception as its cause.
      throw new LdapConnectorException(e.getMessage());
    }
  }

  /**
   * Joins the DC= parts in order. For example, "CN=DC01,OU=Domain
   * Controllers,DC=child,DC=corp,DC=local" becomes "DC=child,DC=corp,DC=local".
   */
  private static String extractDomainComponent(String distinguishedName) {
    String[] parts = distinguishedName.split(",");
    StringBuilder domainComponent = new StringBuilder();
    for (String part : parts) {
      // The match is case-sensitive after trimming, so a lowercase "dc=" part is not included.
      if (part.trim().startsWith("DC=")) {
        if (domainComponent.length() > 0) {
          domainComponent.append(",");
        }
        domainComponent.append(part.trim());
      }
    }
    return domainComponent.toString();
  }

  /**
   * Does nothing; this query uses only the base DN given to the constructor.
   */
  @Override
  public void setQueryParameters(Map<String, Object> queryParameters) {}

  /**
   * Ignored; this query uses no response timeout.
   *
   * @param responseTimeoutMillis timeout value.
   */
  @Override
  public void setResponseTimeout(Integer responseTimeoutMillis) {}
}
