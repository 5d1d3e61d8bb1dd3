package io.quasalia.ldap.reader.query;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.schema.Schema;

import io.quasalia.ldap.connection.LdapConnection;
import io.quasalia.ldap.exception.LdapConnectorException;
import io.quasalia.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get Custom Attribute ONLY for < 51 records otherwise hasMore=true is returned. Can be used to
 * search Custom Attribute as well as respective LDAP display name.
 */
public class GetCustomAttribute implements Query {

  private static final Logger logger = LoggerFactory.getLogger(GetCustomAttribute.class);
  private Map<String, Object> queryParameters;
  private String query;

  public GetCustomAttribute(String query, Map<String, Object> queryParameters) {
    this.query = query;
    setQueryParameters(queryParameters);
  }

  @Override
  public void setQueryParameters(Map<String, Object> queryParameters) {
    this.queryParameters = queryParameters;
  }

  /**
   * Ignored; this query uses no response timeout.
   *
   * @param responseTimeoutMillis timeout value.
   */
  @Override
  public void setResponseTimeout(Integer responseTimeoutMillis) {}

  /**
   * Searches Active Directory for the specified query.
   *
   * @return query response
   * @throws LdapConnectorException
   */
  @Override
  public JSONObject execute(String dcHeader) throws LdapConnectorException {
    try {
      LdapConnection ldapConnection = new LdapConnection();
      logger.info("Request to fetch custom Attributes");
      Filter searchFilter;
      // to search custom attributes wrt Common name OR LDAPDisplayName OR Both
      if (queryParameters.containsKey("search")) {
        String searchkey = Filter.encodeValue(queryParameters.get("search").toString());
        String searchCustomAttributeQuery;
        if (searchkey.isEmpty()) {
          searchCustomAttributeQuery = "(!(systemOnly=TRUE))";
        } else {
          searchCustomAttributeQuery =
              String.format(
                  "(&(|(cn=*%s*)(lDAPDisplayName=*%s*))(!(systemOnly=TRUE)))", searchkey, searchkey);
        }
        query = searchCustomAttributeQuery;
        searchFilter = Filter.create(query);
      } else {
        // to search custom attribute wrt to list of custom attributes provided by user as comma
        // separated String
        String searchCustomAttributesQuery = "";
        String selectedAttributesString = queryParameters.get("selectedAttributes").toString();
        String[] selectedAttArr = selectedAttributesString.split(",");
        List<String> selectedAttributes = new ArrayList<>();
        for (String str : selectedAttArr) {
          selectedAttributes.add(str.trim());
        }
        if (selectedAttributes != null && !selectedAttributes.isEmpty()) {
          List<String> orConditions =
              selectedAttributes.stream()
                  .map(attr -> "(lDAPDisplayName=" + Filter.encodeValue(attr) + ")")
                  .collect(Collectors.toList());
          searchCustomAttributesQuery =
              "(&(|" + String.join("", orConditions) + ")(!(systemOnly=TRUE)))";
        }
        searchFilter = Filter.create(searchCustomAttributesQuery);
      }
      String schemaDN =
          Schema.getSubschemaSubentryDN(
              ldapConnection.getConnection(dcHeader), ldapConnection.getBaseDN());
      int index = schemaDN.indexOf(",");
      String schemaContainerDN = schemaDN.substring(index + 1);
      String[] attributes = {"cn", "lDAPDisplayName"};
      SearchRequest searchRequest =
          new SearchRequest(schemaContainerDN, SearchScope.SUB, searchFilter, attributes);
      searchRequest.setControls(new SimplePagedResultsControl(51, null));
      SearchResult searchResult =
          ldapConnection.getConnection(dcHeader).search(searchRequest);
      // filter to return only cn and LDAPDisplayName; one extra entry signals more results
      List<SearchResultEntryObject> mappedResultObjectList =
          searchResult.getSearchEntries().stream()
              .limit(51)
              .map(
                  obj ->
                      new SearchResultEntryObject(
                          obj.getAttributeValue("cn"), obj.getAttributeValue("lDAPDisplayName")))
              .collect(Collectors.toList());
      Boolean hasMore = mappedResultObjectList.size() > Constants.DEFAULT_SEARCH_SIZE;
      return buildResponse(mappedResultObjectList, hasMore);
    } catch (LDAPException | JSONException ex) {
      throw new LdapConnectorException(ex.getMessage());
    }
  }

  /**
   * Builds {@link JSONObject} from search response.
   *
   * @param mappedResultObjectList object entry list.
   * @param hasMore whether more entries exist than returned.
   * @return search data.
   * @throws JSONException if search response couldn't be converted into JSONObject.
   */
  public JSONObject buildResponse(List<SearchResultEntryObject> mappedResultObjectList, Boolean hasMore)
      throws JSONException {
    JSONObject response = new JSONObject();
    if (Boolean.TRUE.equals(hasMore)) {
      mappedResultObjectList.remove(mappedResultObjectList.size() - 1);
    }
    List<JSONObject> jsonArray = new ArrayList<>();
    for (SearchResultEntryObject obj : mappedResultObjectList) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("cn", obj.getCn());
      jsonObject.put("lDAPDisplayName", obj.getLDAPDisplayName());
      jsonArray.add(jsonObject);
    }
    response.put("data", jsonArray);
    response.put("hasMore", hasMore);
    return response;
  }

  /** Custom object to hold cn & lDAPDisplayName attribute. */
  public static class SearchResultEntryObject {

    private String cn;
    private String lDAPDisplayName;

    public SearchResultEntryObject(String cn, String lDAPDisplayName) {
      this.cn = cn;
      this.lDAPDisplayName = lDAPDisplayName;
    }

    public String getCn() {
      return cn;
    }

    public String getLDAPDisplayName() {
      return lDAPDisplayName;
    }
  }
}
