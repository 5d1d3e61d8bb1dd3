/*
 * Holds the shared names used across the program: socket event names, JSON and config keys,
 * request and search type names, LDAP filter templates and result codes. The socket client takes
 * its event names, header and auth keys, config lookup keys and credential-error values from here.
 * The two filter maps share the keys GET_OU, GET_SG and GET_DL. One map holds templates with a %s
 * slot for a search value, and the other holds fixed filters for when there is none.
 */
package io.quasalia.utils;

import java.util.HashMap;
import java.util.Map;

public final class Constants {
    /**
     * Socket event carrying incoming requests
     */
    public static final String REQUEST = "message";
    /**
     * RECONNECTION_ATTEMPT and RECONNECTION are listened for on the socket's Manager, while
     * DISCONNECT and ERROR are listened for on the socket itself.
     */
    public static final String RECONNECTION_ATTEMPT = "reconnect_attempt";
    public static final String RECONNECTION = "reconnect";
    public static final String DISCONNECT = "disconnect";
    public static final String ERROR =  "error";
    public static final String UUID = "id";
    /**
     * CONFIG_FILE is not a path. It is the key looked up in the CONFIG_PROPERTIES classpath
     * resource, whose value is the config file's path.
     */
    public static final String CONFIG_FILE = "reader.config";
    public static final String CONFIG_PROPERTIES = "config.properties";

    /**
     * The constructor is private because the class only holds static values.
     */
    private Constants(){}
    /**
     * A boxed Integer; when used as an array index it is unboxed to 0, which selects the first
     * event argument.
     */
    public static final Integer INDEX_OF_MESSAGE = 0;
    /**
     * The token goes in the socket.io auth payload; CONNECTION_ID and VHOST are sent as HTTP
     * header names.
     */
    public static final String AUTH_TOKEN = "token";
    public static final String CONNECTION_ID = "connectionID";
    public static final String VHOST = "vhost";
    public static final String WRITE_REQUEST = "write";
    public static final String REQUEST_TYPE = "requestType";
    public static final String REQUEST_OBJECT = "requestObject";
    public static final String REQUEST_BODY = "body";
    public static final String METHOD = "method";
    public static final String ADD_CALL = "add";
    public static final String SEARCH_CALL = "search";
    public static final String MODIFY_CALL = "modify";
    public static final String MODIFY_DN_CALL = "modifyDN";
    public static final String DELETE_CALL = "delete";
    /**
     * RESPONSE_ERROR, HAS_ERROR and ERROR hold the same string, as do REQUEST_BODY and
     * RESPONSE_BODY, so each group names the same key wherever it is used.
     */
    public static final String RESPONSE_BODY = "body";
    public static final String RESPONSE_ERROR = "error";
    /**
     * DirectoryService names the nested map inside the LDAP authentication config;
     * replaceUserCreds overwrites its userName and password entries from the program arguments.
     */
    public static final String DIRECTORY_SERVICE = "DirectoryService";
    public static final String LDAP_HOSTNAME = "hostName";
    public static final String LDAP_USERNAME = "userName";
    public static final String LDAP_PASSWORD = "password";
    public static final String LDAP_RETRY_INTERVAL = "ldapRetryIntervalMsec";
    public static final String SSL = "isSSL";
    public static final String LDAP_BASE_DN = "baseDN";
    public static final String LDAP_PORT = "port";
    public static final Boolean READ_TYPE_REQUEST = true;
    public static final Boolean WRITE_TYPE_REQUEST = false;
    public static final String GET_OU = "get-OU";
    public static final String GET_CUSTOM_ATTRIBUTE = "get-customAttribute";
    public static final String CUSTOM_ATTRIBUTE_SINGLE_SEARCH = "";
    public static final String CUSTOM_ATTRIBUTE_MULTI_SEARCH = "";
    public static final String GET_DL = "get-DL";
    public static final String GET_SG = "get-SG";
    public static final String GET_CONNECTION_STATUS = "get-connection-status";
    public static final String EMPTY_SEARCH_VALUE = "";
    public static final Integer DEFAULT_SEARCH_SIZE  = 50;
    public static final String SEARCH_PATTERN = "searchPattern";
    public static final String SEARCH_FILTER = "searchFilter";
    public static final String SEARCH = "search";
    public static final String HEALTH_CHECK = "healthCheck";
    public static final String SELECTED_ATTRIBUTES = "selectedAttributes";
    public static final String SIZE_LIMIT = "sizeLimit";
    public static final String DATA = "data";
    public static final String HAS_MORE = "hasMore";
    public static final Integer NO_RETRIES = 0;
    public static final Integer NO_INTERVAL = 0;
    public static final Integer DATA_PARTITION = 800;
    /**
     * Filter templates keyed by request type, each with one %s slot placed between wildcards. For
     * example, String.format on the GET_OU entry with "sales" gives
     * (&(objectClass=organizationalUnit)(ou=*sales*)). The static block fills the map during class
     * initialisation, so it is complete before any reader sees the constant.
     */
    public static final Map<String, String> SEARCH_VALUE_QUERIES;
    static {
        SEARCH_VALUE_QUERIES = new HashMap<>();
        SEARCH_VALUE_QUERIES.put(GET_OU, "(&(objectClass=organizationalUnit)(ou=*%s*))");
        SEARCH_VALUE_QUERIES.put(GET_SG, "(&(objectClass=group)(cn=*%s*)(!(cn=Domain Users))(!(cn=Users))(|(groupType=-2147483646)(groupType=-2147483644)(groupType=-2147483640)))");
        SEARCH_VALUE_QUERIES.put(GET_DL, "(&(objectClass=group)(cn=*%s*)(|(groupType=2)(groupType=4)(groupType=8)))");
    }
    public static final String SCOPE_RECEIVED = "Scope value received in query: {}";
    public static final String ONE = "one";
    public static final String BASE = "base";
    public static final String SUB = "sub";
    public static final String SUBORDINATE_SUBTREE = "subordinate_subtree";
    /**
     * Filters used when there is no search value, for the same three keys as SEARCH_VALUE_QUERIES.
     * The GET_SG and GET_DL entries equal their templated counterparts without the cn clause.
     */
    public static final Map<String, String> NON_SEARCH_VALUE_QUERIES;
    static {
        NON_SEARCH_VALUE_QUERIES = new HashMap<>();
        NON_SEARCH_VALUE_QUERIES.put(GET_OU, "(objectClass=organizationalUnit)");
        NON_SEARCH_VALUE_QUERIES.put(GET_SG, "(&(objectClass=group)(!(cn=Domain Users))(!(cn=Users))(|(groupType=-2147483646)(groupType=-2147483644)(groupType=-2147483640)))");
        NON_SEARCH_VALUE_QUERIES.put(GET_DL, "(&(objectClass=group)(|(groupType=2)(groupType=4)(groupType=8)))");
        // Unlike the other entries, this value is a plain name rather than an LDAP filter.
        NON_SEARCH_VALUE_QUERIES.put("connection", "get-connection");
    }
    /**
     * sendResponse treats result code 49 as bad credentials and responds by closing the socket and
     * exiting; LdapErrorMessage describes the same code as a failed bind.
     */
    public static final Integer INCORRECT_CREDENTIALS_RESULT_CODE = 49;
    /**
     * Matches the LdapErrorMessage entry for a lost connection to the LDAP server or one that
     * cannot be established.
     */
    public static final Integer UNABLE_TO_CONNECT_TO_HOST_RESULT_CODE = 91;
    public static final String INCORRECT_BASEDN = "Incorrect BaseDN";
    /**
     * Compared with equals against a response's errorDesc, so only this exact text triggers the
     * credential exit.
     */
    public static final String INCORRECT_PASSWORD = "Incorrect password";
    public static final String INVALID_AD_CREDS = "Invalid AD credentials provided. Please check configuration file. ";
    public static final String UNABLE_TO_CONNECT_TO_SERVER = "Unable to connect to provided server.";
    public static final String HAS_ERROR = "error";
    public static final String RESPONSE_MESSAGE = "responseMessage";
    /**
     * errorDesc and errorCode are the two response keys that checkSystemExit reads.
     */
    public static final String ERROR_DESCRIPTION = "errorDesc";
    public static final String ERROR_CODE = "errorCode";
    public static final String USE_GLOBAL_CATALOG = "useGlobalCatalog";
    public static final String TRUE = "true";
    public static final String GLOBAL_CATALOG = "globalCatalog";
    public static final String HOSTNAME = "hostName";
    public static final String BASE_DN = "baseDN";
    public static final String PORT = "port";
    public static final String ROOT = "globalCatalog";
    public static final String IS_GLOBAL_GROUP = "isGlobalGroup";
}
