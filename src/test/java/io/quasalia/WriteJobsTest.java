/*
 * Carries out LDAP writes sent as write messages through one shared in-process client, and checks
 * which directory they land in and what each reply body decodes to. Requests are built as
 * UnboundID request objects and turned into requestObject text by WriteCall, whose deserialize
 * turns the reply body back into an LDAPResult or LDAPException. The mdc host reaches one
 * in-memory server and the rootDC host a second one on port 3269, so a test can tell which server
 * took a write. Both directories are shared, so each test uses its own DNs.
 */
package io.quasalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

import directory.DirectoryStub;
import io.quasalia.config.Config;
import io.quasalia.ldap.Client;
import io.quasalia.ldap.writer.call.WriteCall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WriteJobsTest {
    private static final String BASE = "DC=quasalia,DC=local";
    private static InMemoryDirectoryServer domainController;
    private static InMemoryDirectoryServer globalCatalog;
    private static Client client;

    @BeforeAll
    static void start() throws Exception {
        Config config = TestDirectory.shippedConfig();
        domainController = TestDirectory.start(config, false);
        // rootDC keeps the shipped port 3269, whose connections the agent caches apart.
        TestDirectory.host(config, "rootDC").put("port", 3269);
        Map<String, Object> directory = TestDirectory.directoryService(config);
        // The second server gets a free dc port and the fixed gc port 3269, which has to be free
        // on the machine; the first server's gc listener is no longer named in the config.
        globalCatalog = DirectoryStub.start((String) directory.get("userName"), (String) directory.get("password"), 0, 3269, false);
        client = new Client(config);
    }

    @AfterAll
    static void stop() {
        domainController.shutDown(true);
        globalCatalog.shutDown(true);
    }

    private static JSONObject write(String requestType, String requestObject, boolean useGlobalCatalog) throws Exception {
        // useGlobalCatalog travels as the text "true" or "false" among the headers, and write
        // marks the message as a write request.
        return TestDirectory.send(client, new JSONObject()
            .put("id", "w").put("write", true)
            .put("headers", new JSONObject().put("DC", "localhost").put("useGlobalCatalog", String.valueOf(useGlobalCatalog)))
            .put("body", new JSONObject().put("requestType", requestType).put("requestObject", requestObject))
            .toString());
    }

    /** Sends a request, checks the reply's error flag and returns its decoded body. */
    private static Object write(String requestType, Object request, boolean useGlobalCatalog, boolean error) throws Exception {
        // On error the body holds a serialized LDAPException rather than a result, so callers cast
        // by the error flag they expect.
        JSONObject reply = write(requestType, WriteCall.serialize(request), useGlobalCatalog);
        assertEquals(error, reply.getBoolean("error"), reply.toString());
        return WriteCall.deserialize(reply.getString("body"));
    }

    private static void succeeds(String requestType, Object request) throws Exception {
        // Sends with useGlobalCatalog false, so the write goes to the mdc host's server.
        assertEquals(ResultCode.SUCCESS, ((LDAPResult) write(requestType, request, false, false)).getResultCode());
    }

    @Test
    void addModifyModifyDNAndDeleteAreCarriedOut() throws Exception {
        String dn = "OU=Marketing," + BASE;
        succeeds("add", new AddRequest("dn: " + dn, "objectClass: organizationalUnit", "ou: Marketing"));
        assertNotNull(domainController.getEntry(dn));
        // The add reached only the server behind mdc.
        assertNull(globalCatalog.getEntry(dn));
        // Adding the same DN again is an error reply whose body decodes to an LDAPException with
        // ENTRY_ALREADY_EXISTS.
        LDAPException exists = (LDAPException) write("add", new AddRequest("dn: " + dn, "ou: Marketing"), false, true);
        assertEquals(ResultCode.ENTRY_ALREADY_EXISTS, exists.getResultCode());

        succeeds("modify", new ModifyRequest(dn, new Modification(ModificationType.REPLACE, "description", "Campaigns")));
        assertEquals("Campaigns", domainController.getEntry(dn).getAttributeValue("description"));

        // deleteOldRDN true moves the entry to OU=Brand, so the old DN is gone afterwards.
        succeeds("modifyDN", new ModifyDNRequest(dn, "OU=Brand", true));
        assertNull(domainController.getEntry(dn));
        assertNotNull(domainController.getEntry("OU=Brand," + BASE));

        succeeds("delete", new DeleteRequest("OU=Brand," + BASE));
        assertNull(domainController.getEntry("OU=Brand," + BASE));
    }

    @Test
    void addAndModifyLogNoPassword() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer to catch what the client logs, and restored in
        // finally even if a write fails.
        System.setErr(new PrintStream(log, true));
        try {
            String dn = "CN=Grace Hopper," + BASE;
            succeeds("add", new AddRequest("dn: " + dn, "objectClass: user", "cn: Grace Hopper", "userPassword: first-secret"));
            succeeds("modify", new ModifyRequest(dn, new Modification(ModificationType.REPLACE, "userPassword", "next-secret")));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Write request received"), log.toString());
        // Both passwords contain "secret", so its absence shows that neither the add nor the
        // modify logged one.
        assertFalse(log.toString().contains("secret"), log.toString());
    }

    @Test
    void searchRequestRepliesWithTheSearchResult() throws Exception {
        // A search sent as a write replies with a SearchResult; only mail is asked for.
        SearchResult result = (SearchResult) write("search",
            new SearchRequest(BASE, SearchScope.SUB, "(objectClass=user)", "mail"), false, false);
        assertEquals(2, result.getEntryCount());
    }

    @Test
    void unknownRequestTypeAndUnreadablePayloadAreProtocolErrors() throws Exception {
        // compare is not a handled type, so even a well-formed DeleteRequest is answered with
        // PROTOCOL_ERROR.
        assertEquals(ResultCode.PROTOCOL_ERROR, ((LDAPException) write("compare",
            new DeleteRequest("OU=Sales," + BASE), false, true)).getResultCode());
        // The raw overload sends this text as it is, not through WriteCall.serialize, and it does
        // not deserialize to a request.
        JSONObject unreadable = write("add", "bm90IGEgcmVxdWVzdA==", false);
        assertTrue(unreadable.getBoolean("error"));
        assertEquals(ResultCode.PROTOCOL_ERROR,
            ((LDAPException) WriteCall.deserialize(unreadable.getString("body"))).getResultCode());
        // OU=Sales still existing shows that the delete inside the refused compare was not carried
        // out.
        assertNotNull(domainController.getEntry("OU=Sales," + BASE));
    }

    @Test
    void globalCatalogTakesWritesWhenAskedAndReadsFirst() throws Exception {
        String dn = "OU=Archive," + BASE;
        write("add", new AddRequest("dn: " + dn, "objectClass: organizationalUnit", "ou: Archive"), true, false);
        // With useGlobalCatalog true the add lands only on the rootDC server.
        assertNotNull(globalCatalog.getEntry(dn));
        assertNull(domainController.getEntry(dn));
        // search looks in rootDC first; get-OU reads the mdc host only.
        assertEquals(1, TestDirectory.read(client, "localhost", "search", "{\"searchFilter\":\"(ou=Archive)\"}")
            .getJSONObject("responseMessage").getJSONArray("data").length());
        assertFalse(TestDirectory.read(client, "localhost", "get-OU", "{\"searchPattern\":\"Archive\"}")
            .getJSONObject("responseMessage").getJSONArray("data").iterator().hasNext());
    }
}
