/*
 * Routes each incoming message to the LDAP reader or writer, using the message's "DC" and
 * "useGlobalCatalog" headers to choose a host and the directory settings loaded into the shared
 * LdapConnection state. The constructor loads the authentication map once, and process then
 * resolves the host's base DN, points its own connection at that host, rejects unknown hosts and
 * dispatches the request.
 */
package io.quasalia.ldap;

import io.quasalia.config.Config;
import io.quasalia.ldap.connection.LdapConnection;
import io.quasalia.ldap.reader.LdapReader;
import io.quasalia.ldap.writer.LdapWriter;
import io.quasalia.socket.Message;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client { 
    private LdapReader ldapReader;
    private LdapWriter ldapWriter;
    private LdapConnection ldapConnection = new LdapConnection();
    private final static Logger logger = LoggerFactory.getLogger(Client.class);

    public Client(final Config config) {
        // initialise must run first because it fills the static mdc list that getBaseDN reads; the
        // reader and writer get the same authentication map.
        ldapConnection.initialise(config.getLdapAuthentication());
        ldapReader = new LdapReader(config.getLdapAuthentication());
        ldapWriter = new LdapWriter( config.getLdapAuthentication());
    }


    public JSONObject process (final Message message) {
        final String dcHeader = (String)message.getHeaders().get("DC");
        final String gcHeader = (String)message.getHeaders().get("useGlobalCatalog");
        boolean isGC = false;
        // A missing header leaves isGC false, and only the exact text "true" turns it on.
        if (gcHeader != null) {
            isGC = gcHeader.equals("true");
        }
        logger.info("Host provided in headers is : {}", dcHeader);
        logger.info("GC provided in headers is : {}", isGC);
        final String baseDN = getBaseDN(dcHeader);
        logger.info("Host provided in headers is : {}", message.getHeaders().get("DC"));
        ldapConnection.setHostandDN((String)message.getHeaders().get("DC"));
        // An empty base DN means the DC header matched no hostName in the mdc list, so an error
        // object is returned and neither reader nor writer runs.
        if(baseDN.isEmpty()){
           final JSONObject response = new JSONObject();
           response.put("error", Boolean.TRUE);
           response.put("body", "Host name provided in the request does not match with provided list of configurable host.");
           return response;
        }
        logger.info("Provided BaseDN is {}", baseDN);
        // A null write flag counts as a read, because only Boolean.TRUE selects the writer.
        return Boolean.TRUE.equals(message.isWriteRequest()) ? ldapWriter.processRequest(message.getBody(), dcHeader, isGC) 
            : ldapReader.processRequest(message.getBody(), dcHeader, baseDN);
    }

    /**
     * Scans each mdc entry's hostName array and returns that entry's baseDN for the first exact
     * match; rootDC entries are not searched, and no match or a null host gives "".
     */
    public String getBaseDN(final String adhost){
        for (final Object adhosts : LdapConnection.getMDC()) {
            for (final Object host : ((JSONObject) adhosts).getJSONArray("hostName")) {
                if (host.toString().equals(adhost)) {
                   return ((JSONObject) adhosts).getString("baseDN");
                }
            }
        }
        return "";
    }

}
