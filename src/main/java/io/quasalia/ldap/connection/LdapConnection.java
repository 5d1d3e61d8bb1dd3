/*
 * Holds LDAP settings from the "DirectoryService" section and hands out UnboundID connections
 * cached by base DN. Credentials, the SSL flag and the mdc and rootDC host lists are static, so
 * every instance shares them. Host, port, base DN and the last created connection belong to each
 * instance. initialise must run before any lookup. A caller picks a host through setHostandDN,
 * which copies that entry's baseDN and port. getConnection then returns a live cached connection
 * from one of two static maps, chosen by port, or creates and verifies a new one.
 */
package io.quasalia.ldap.connection;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;


import io.quasalia.utils.Constants;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConnection {
    private String host;
    private static String username;
    private static String password;
    private static Boolean isSSL;
    private LDAPConnection connection;
    private String baseDN; 
    private Integer port;
    private static String connectedHost;
    /**
     * Array of objects, each with a "hostName" array, a "baseDN" string and a "port" number.
     */
    private static JSONArray mdc;
    private static JSONArray rootDC;
    /**
     * True only when config sets "globalCatalog" to true; it gates every lookup in rootDC.
     */
    private static boolean isRoot;
    
    /**
     * Keyed by base DN rather than host, so two hosts with the same base DN share one cached
     * connection.
     */
    private static Map<String, LDAPConnection> ldapConnectionMap = new ConcurrentHashMap<>();
    private static Map<String, LDAPConnection> gcConnectionMap = new ConcurrentHashMap<>();
    public static final Logger logger = LoggerFactory.getLogger(LdapConnection.class);


    public void initialise(final Map<String, Object> config){
        HashMap<String, Object> credentials = (HashMap<String, Object>)config.get("DirectoryService"); 
        setConfig(credentials);
    }

    private static void setConfig(final Map<String, Object> config){
        logger.info("Fetching LDAP credentials from config...");
        username = config.get("userName").toString();
        password = config.get("password").toString();
        isSSL = (Boolean)config.get("isSSL");
        // Without a "globalCatalog" key, rootDC is never loaded and lookups use mdc alone.
        isRoot = config.containsKey("globalCatalog") ? (Boolean)config.get("globalCatalog") : false;
        if(isRoot){
            setRootDC(config);
        }
        setMDC(config);  
    }

    private void createConnection() throws LDAPException {
        final LDAPConnectionOptions ldapConfiguration = new LDAPConnectionOptions();
        ldapConfiguration.setConnectTimeoutMillis(10000);
        try {
            logger.info("Start connecting to host: {}", host);
            // A null or false isSSL gives a plain, unencrypted connection.
            if(Boolean.TRUE.equals(isSSL)){
                SSLUtil sslUtil = new SSLUtil();
                SSLSocketFactory sslSocketFactory = sslUtil.createSSLSocketFactory("TLSv1.2");
                logger.info("{} {} {}",username,port, host);
                connection = new LDAPConnection(sslSocketFactory,ldapConfiguration,host, port, username, password);
            }else{
                connection = new LDAPConnection(ldapConfiguration, host, port, username, password);
            }
            // connectedHost changes only after the base DN check passes, so a failed check leaves
            // the previous value.
            verifyDN(baseDN);
            connectedHost = host;
            logger.info("Connection has been established with host: {}", host);
        } catch(GeneralSecurityException exception){
            logger.error("LDAP exception occurred while creating connection: {}", exception.getMessage());
            throw new LDAPException(ResultCode.CONNECT_ERROR);
        } catch (LDAPException exception) { 
            final ResultCode resultCode = exception.getResultCode();
            // verifyDN raises its failure with the message "Incorrect BaseDN". That message is
            // told apart here, and any other exception with this result code is reported as an
            // incorrect password.
            if(resultCode.intValue() == Constants.INCORRECT_CREDENTIALS_RESULT_CODE ){
                if(exception.getMessage().equals("Incorrect BaseDN")){
                    logger.error("Invalid AD credentials provided. Please check configuration file. ");
                    throw new LDAPException(resultCode, "Invalid AD credentials provided. Please check configuration file. ");
                }
                logger.error("Incorrect password");
                throw new LDAPException(resultCode, "Incorrect password");
            } else if (resultCode.intValue() == Constants.UNABLE_TO_CONNECT_TO_HOST_RESULT_CODE) {
                logger.error(exception.getMessage());
                throw new LDAPException(resultCode, "Unable to connect to provided server.");
            } else {
                final String errorMessage = "LDAP exception occurred while creating connection: " + exception.getMessage();
                logger.error(errorMessage);
                throw new LDAPException(resultCode, errorMessage);
            }
        }
    }

    private void verifyDN(final String baseDN) throws LDAPException {
        try {
            // A base-scope search for (objectClass=*) reads only the base entry itself. Any
            // failure closes the connection and is rethrown as INVALID_CREDENTIALS.
            final SearchRequest sr = new SearchRequest(baseDN, SearchScope.BASE, "(objectClass=*)");
            connection.search(sr);
            logger.info("BaseDN verified: {}", baseDN);
        } catch (Exception e) {
            logger.error("Invalid BaseDN, {}: {}", baseDN, e.getMessage());
            closeConnection(connection);
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Incorrect BaseDN");
        }
    }

    // Port 3269 is the global catalog over SSL, whose connections are cached separately
    private LDAPConnection getConnection() throws LDAPException {
        return port == 3269 ? getCachedConnection(gcConnectionMap) : getCachedConnection(ldapConnectionMap);
    }

    /**
     * Uses the baseDN chosen by setHostandDN as the key. A cached connection that is no longer
     * connected is closed, removed and replaced by the one createConnection stores in the
     * connection field. If no host has matched yet, baseDN is null and the ConcurrentHashMap
     * lookup throws NullPointerException.
     */
    private LDAPConnection getCachedConnection(final Map<String, LDAPConnection> connectionMap) throws LDAPException {
        if (connectionMap.containsKey(baseDN)) {
            final LDAPConnection conn = connectionMap.get(baseDN);
            if (!conn.isConnected()) {
                closeConnection(conn);
                connectionMap.remove(baseDN);
                createConnection();
                connectionMap.put(baseDN, connection);
                return connection;
            } else {
                return conn;
            }
        } else {
            createConnection();
            connectionMap.put(baseDN, connection);
            return connection;
        }
    }

    public LDAPConnection getConnection(final String dcHeader) throws LDAPException {
        setHostandDN(dcHeader);
        return getConnection();
    }

    /**
     * Searches rootDC when isGC is true and mdc otherwise. The one-argument overload instead tries
     * rootDC first and then mdc.
     */
    public LDAPConnection getConnection(final String dcHeader, final boolean isGC) throws LDAPException{
        setHostandDN(dcHeader, isGC);
        return getConnection();
    }

    /**
     * Static, so this is the last host that any instance connected to and verified.
     */
    public String getConnectedHost(){
        return connectedHost;
    }

    private void closeConnection(final LDAPConnection conn){
        conn.close();
    }

    public String getBaseDN(){
        return baseDN;
    }
    
    private static void setMDC(final Object directoryCreds){
        mdc = new JSONArray(((Map<String, ArrayList<JSONObject>>) directoryCreds).get("mdc"));
    }

    private static void setRootDC(final Object directoryCreds){
        rootDC = new JSONArray(((Map<String, ArrayList<JSONObject>>) directoryCreds).get("rootDC"));
    }

    public static JSONArray getMDC() {
        return mdc;
    }

    public void setHostandDN(final String adhost) {
        // rootDC is tried only when isRoot is set, and mdc is the fallback. If neither matches,
        // host, baseDN and port keep their earlier values.
        if (isRoot && setHostandDNFromArray(adhost, rootDC)) {
            return;
        }
        setHostandDNFromArray(adhost, mdc);
    }
        
    private boolean setHostandDNFromArray(final String adhost, final JSONArray adhostsArray) {
        for (final Object adhosts : adhostsArray) {
            if (setHostandDNFromJSONObject(adhost, (JSONObject) adhosts)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean setHostandDNFromJSONObject(final String adhost, final JSONObject adhosts) {
        // The first equal hostName wins. For example, the entry {hostName:["dc1","dc2"],
        // baseDN:"DC=x", port:636} with adhost "dc2" sets host "dc2", baseDN "DC=x" and port 636.
        for (final Object ahost : adhosts.getJSONArray("hostName")) {
            if (ahost.toString().equals(adhost)) {
                host = adhost;
                baseDN = adhosts.getString("baseDN");
                port = adhosts.getInt("port");
                return true;
            }
        }
        return false;
    }
    
    public void setHostandDN(final String adhost, final boolean isRootGC){
        final JSONArray dcList = isRootGC ? rootDC : mdc;
        setHostandDNFromArray(adhost, dcList);
    }
}
