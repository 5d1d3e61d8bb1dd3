package io.quasalia.ldap.reader.query;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import io.quasalia.ldap.connection.LdapConnection;
import io.quasalia.ldap.exception.LdapConnectorException;
import io.quasalia.utils.Constants;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP object class queries. It includes the following: - get-users - get-SG - get-DL - get-OU -
 * search Each query has their search query filter and search attribute value. To get the desired
 * result following user search config is required: - searchValue - searchSize
 */
public class LdapObjectClassQuery implements Query {

  private String query;
  private String searchValue = "";
  private Integer searchSize = Constants.DEFAULT_SEARCH_SIZE;
  private SearchScope scope = SearchScope.SUB;
  private Integer responseTimeout;
  private String domainName;
  private boolean fullExtract = false;
  private String dcHeader;
  private LdapConnection ldapConnection;
  private String baseDN;
  private boolean isGlobalGroup;
  private boolean isGetOU;
  public static final Logger logger = LoggerFactory.getLogger(LdapObjectClassQuery.class);

  /**
   * Creates search query object and sets parameters to fulfill the search query.
   *
   * @param query search query to be executed.
   * @param queryParameters searchValue and searchSize value.
   */
  public LdapObjectClassQuery(String query, Map<String, Object> queryParameters, String baseDN) throws LdapConnectorException {
    this.query = query;
    this.baseDN = baseDN;
    this.domainName = baseDN;
    isGetOU = this.query.equals("get-OU");
    setQueryParameters(queryParameters);
    this.ldapConnection = new LdapConnection();
  }

  /**
   * Searches Ldap.
   *
   * @return query response
   */
  @Override
  public JSONObject execute(String dcHeader) throws LdapConnectorException {
    try {
      this.dcHeader = dcHeader;
      List<String> searchResultEntryList = searchLdapObject();
      Boolean hasMore = searchResultEntryList.size() > searchSize;
      return buildResponse(searchResultEntryList, hasMore);
    } catch (LDAPException | JSONException ex) {
      throw new LdapConnectorException(ex.getMessage());
    }
  }

  /**
   * Sets search value and search size for query.
   *
   * @param queryParameters search parameters.
   */
  @Override
  public void setQueryParameters(Map<String, Object> queryParameters)
      throws LdapConnectorException {
    if (queryParameters != null && !queryParameters.isEmpty()) {
      if (queryParameters.containsKey("baseDN")
          && !queryParameters.get("baseDN").toString().isEmpty()) {
        domainName = queryParameters.get("baseDN").toString();
      } else {
        domainName = baseDN;
      }
      if (queryParameters.containsKey("searchPattern")) {
        searchValue = queryParameters.get("searchPattern").toString();
      }
      if (queryParameters.containsKey("sizeLimit")) {
        searchSize = (Integer) queryParameters.get("sizeLimit");
      }
      if (queryParameters.containsKey("scope")) {
        String incomingScope = queryParameters.get("scope").toString();
        scope = getScopeValue(incomingScope.toLowerCase());
      }
      if (query.equals("search")) {
        fullExtract = true;
        query = getSearchQueryFilter(queryParameters);
        return;
      } else {
        fullExtract = false;
      }
      isGlobalGroup =
          queryParameters.containsKey("isGlobalGroup")
              ? (Boolean) queryParameters.get("isGlobalGroup")
              : Boolean.TRUE;
    }
    String globalDlQuery = getGlobalDLQuery();
    String globalSgQuery = getGlobalSGQuery(globalDlQuery);
    if (searchValue.isEmpty()) {
      query = Constants.NON_SEARCH_VALUE_QUERIES.get(query);
    } else {
      query = String.format(Constants.SEARCH_VALUE_QUERIES.get(query), Filter.encodeValue(searchValue));
    }
    query = getFinalQuery(globalSgQuery);
  }

  /**
   * Returns groupType parameter query for global distribution list.
   *
   * @return token for global distribution list
   */
  private String getGlobalDLQuery() {
    return this.query.equals("get-DL") ? "(groupType=2)" : "";
  }

  /**
   * Returns groupType parameter query for global security group.
   *
   * @return token for global security group
   */
  private String getGlobalSGQuery(String token) {
    return this.query.equals("get-SG") ? "(groupType=-2147483646)" : token;
  }

  /**
   * Returns final query parameter query based on isGlobalGroup parameter.
   *
   * @return final query
   */
  private String getFinalQuery(String globalSgQueryParam) {
    return isGlobalGroup ? query : query.replace(globalSgQueryParam, "");
  }

  /** Returns search scope value based on the scope-type provided in query. */
  private SearchScope getScopeValue(String incomingScope) {
    logger.info("Scope value received in query: {}", incomingScope);
    switch (incomingScope) {
      case "one":
        return SearchScope.ONE;
      case "base":
        return SearchScope.BASE;
      case "sub":
        return SearchScope.SUB;
      case "subordinate_subtree":
        return SearchScope.SUBORDINATE_SUBTREE;
      default:
        logger.info("Invalid scope value received in query. Using default scope: SUB");
        return SearchScope.SUB;
    }
  }

  /**
   * Searches Ldap objects wrt search query.
   *
   * @return object entry list.
   */
  private List<String> searchLdapObject() throws LDAPException {
    return searchSize == Integer.MAX_VALUE ? searchAllLdapObject() : searchPartitionLdapObject();
  }

  /**
   * Get search query filter value from query parameters.
   *
   * @return search query filter
   * @throws LdapConnectorException if search filter is empty or null
   */
  private String getSearchQueryFilter(Map<String, Object> queryParameters)
      throws LdapConnectorException {
    if (queryParameters.containsKey("searchFilter")) {
      String filter = queryParameters.get("searchFilter").toString();
      if (!filter.equals("") && filter != null) {
        logger.info("Search filter found in query: {}", filter);
        return filter;
      } else {
        logger.error("Search filter value is empty or null in query!");
        throw new LdapConnectorException("Search filter value is empty or null in query!");
      }
    } else {
      logger.error("No search filter key found in query.");
      throw new LdapConnectorException("No search filter key found in query.");
    }
  }

  /**
   * Searches specified pattern as a partition of size specified in parameters.
   *
   * @return partition search response
   */
  private List<String> searchPartitionLdapObject() throws LDAPException {
    Filter searchFilter = Filter.create(query);
    SearchRequest searchRequest = new SearchRequest(domainName, scope, searchFilter);
    searchRequest.setControls(new SimplePagedResultsControl(searchSize + 1, null));
    searchRequest.setResponseTimeoutMillis(responseTimeout);
    SearchResult pageResult;
    if (isGetOU || isGlobalGroup) {
      pageResult = ldapConnection.getConnection(dcHeader, false).search(searchRequest);
    } else {
      pageResult = ldapConnection.getConnection(dcHeader).search(searchRequest);
    }
    if (fullExtract) {
      List<String> resultList = new ArrayList<>();
      for (SearchResultEntry entry : pageResult.getSearchEntries()) {
        resultList.add(extractFullSearchEntries(entry));
      }
      return resultList;
    } else {
      return pageResult.getSearchEntries().stream().map(Entry::getDN).collect(Collectors.toList());
    }
  }

  /**
   * Searches specified pattern and returns all the entries found.
   *
   * @return complete search response
   */
  private List<String> searchAllLdapObject() throws LDAPException {
    Filter searchFilter = Filter.create(query);
    ASN1OctetString resumeCookie = null;
    Boolean hasMoreRecords = true;
    List<String> searchEntries = new ArrayList<>();
    while (Boolean.TRUE.equals(hasMoreRecords)) {
      SearchRequest searchRequest = new SearchRequest(domainName, scope, searchFilter);
      searchRequest.setControls(new SimplePagedResultsControl(Constants.DATA_PARTITION, resumeCookie));
      searchRequest.setResponseTimeoutMillis(responseTimeout);
      SearchResult searchResult;
      if (isGetOU || isGlobalGroup) {
        searchResult = ldapConnection.getConnection(dcHeader, false).search(searchRequest);
      } else {
        searchResult = ldapConnection.getConnection(dcHeader).search(searchRequest);
      }
      if (fullExtract) {
        for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
          searchEntries.add(extractFullSearchEntries(searchResultEntry));
        }
      } else {
        searchEntries.addAll(
                searchResult.getSearchEntries().stream().map(Entry::getDN).collect(Collectors.toList()));
      }
      SimplePagedResultsControl pageResponse = SimplePagedResultsControl.get(searchResult);
      resumeCookie = pageResponse.getCookie();
      if (resumeCookie.stringValue().isEmpty()) {
        hasMoreRecords = false;
      }
    }
    return searchEntries;
  }

  /**
   * Extracts attributes and their values from search response and returns base64 encoded string.
   *
   * @param searchResultEntry search result.
   * @return Base64 encoded string of search response
   */
  public String extractFullSearchEntries(SearchResultEntry searchResultEntry) {
    JSONObject jObj = new JSONObject();
    for (Attribute attribute : searchResultEntry.getAttributes()) {
      jObj.put(attribute.getName(), attribute.size() > 1 ? attribute.getValues() : attribute.getValue());
    }
    return Base64.getEncoder().encodeToString(jObj.toString().getBytes());
  }

  /**
   * Builds {@link JSONObject} from search response.
   *
   * @param searchResultEntryList object entry list.
   * @param hasMore whether more entries exist than returned.
   * @return search data.
   * @throws JSONException if search response couldn't be converted into JSONObject.
   */
  private JSONObject buildResponse(List<String> searchResultEntryList, Boolean hasMore)
      throws JSONException {
    JSONObject response = new JSONObject();
    if (Boolean.TRUE.equals(hasMore)) {
      searchResultEntryList.remove(searchResultEntryList.size() - 1);
    }
    response.put("data", searchResultEntryList);
    response.put("hasMore", hasMore);
    return response;
  }

  @Override
  public String toString() {
    return query;
  }

  /**
   * Sets the response timeout for AD search.
   *
   * @param responseTimeoutMillis timeout value.
   */
  @Override
  public void setResponseTimeout(Integer responseTimeoutMillis) {
    this.responseTimeout = responseTimeoutMillis;
  }
}
