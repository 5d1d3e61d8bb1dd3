/*
 * Sends each read query through one shared in-process LDAP client to one in-memory directory
 * loaded from the LDIF, and checks the data in each reply's responseMessage. The config gains a
 * second mdc entry before the client is built, so the DC header can pick either domain. No test
 * writes, so they share the directory without depending on order.
 */
package io.quasalia;

import static io.quasalia.TestDirectory.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import io.quasalia.config.Config;
import io.quasalia.ldap.Client;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReadJobsTest {
    /**
     * The leading comma lets "OU=Sales" + BASE form a full DN.
     */
    private static final String BASE = ",DC=quasalia,DC=local";
    private static InMemoryDirectoryServer server;
    private static Client client;

    @BeforeAll
    static void start() throws Exception {
        Config config = TestDirectory.shippedConfig();
        server = TestDirectory.start(config, false);
        // A second domain controller name, routed to the child domain's base DN.
        ((List<Object>) TestDirectory.directoryService(config).get("mdc")).add(Map.of(
            "hostName", List.of("127.0.0.1"), "baseDN", "DC=child" + BASE, "port", server.getListenPort("dc")));
        client = new Client(config);
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    private static JSONObject answer(String query, String parameters) throws Exception {
        JSONObject reply = read(client, "localhost", query, parameters);
        // Fails with the whole reply as the message when error is set, before responseMessage is
        // read.
        assertFalse(reply.getBoolean("error"), reply.toString());
        return reply.getJSONObject("responseMessage");
    }

    private static Set<Object> data(String query, String parameters) throws Exception {
        // A set, so only membership is checked and not the order the directory returns.
        return new HashSet<>(answer(query, parameters).getJSONArray("data").toList());
    }

    @Test
    void connectionStatusNamesTheConnectedHostOnEveryRequest() throws Exception {
        // The second round checks that status and host still come back on a repeated request.
        for (int request = 0; request < 2; request++) {
            JSONObject status = answer("get-connection-status", "{}");
            assertTrue(status.getBoolean("connection-status"));
            assertEquals("localhost", status.getString("connectedHost"));
        }
    }

    @Test
    void getOUFiltersLimitsScopesAndPagesOrganisationalUnits() throws Exception {
        assertEquals(Set.of("OU=Sales" + BASE, "OU=EMEA Sales,OU=Sales" + BASE), data("get-OU", "{\"searchPattern\":\"Sales\"}"));
        // With sizeLimit 2 only two of the six OUs come back, and hasMore tells there are more.
        JSONObject limited = answer("get-OU", "{\"sizeLimit\":2}");
        assertEquals(2, limited.getJSONArray("data").length());
        assertTrue(limited.getBoolean("hasMore"));
        assertEquals(Set.of("OU=EMEA Sales,OU=Sales" + BASE),
            data("get-OU", "{\"scope\":\"ONE\",\"baseDN\":\"OU=Sales" + BASE + "\"}"));
        // Integer.MAX_VALUE returns all six with hasMore false, and a null queryParameters gives
        // the same six.
        JSONObject all = answer("get-OU", "{\"sizeLimit\":2147483647}");
        assertEquals(6, all.getJSONArray("data").length());
        assertFalse(all.getBoolean("hasMore"));
        assertEquals(6, answer("get-OU", "null").getJSONArray("data").length());
    }

    @Test
    void getSGLeavesOutGlobalGroupsUnlessAskedAndDomainUsersAlways() throws Exception {
        Set<Object> nonGlobal = Set.of("CN=Engineering Admins,OU=Engineering" + BASE, "CN=All Staff,OU=Support" + BASE);
        Set<Object> all = new HashSet<>(nonGlobal);
        all.add("CN=Sales Team,OU=Sales" + BASE);
        assertEquals(all, data("get-SG", "{\"isGlobalGroup\":true}"));
        // The only group found with isGlobalGroup true and not with false is Sales Team.
        assertEquals(nonGlobal, data("get-SG", "{\"isGlobalGroup\":false}"));
    }

    @Test
    void getDLLeavesOutGlobalListsUnlessAsked() throws Exception {
        Set<Object> nonGlobal = Set.of("CN=Engineering News,OU=Engineering" + BASE, "CN=Company News,OU=Support" + BASE);
        Set<Object> all = new HashSet<>(nonGlobal);
        all.add("CN=Sales News,OU=Sales" + BASE);
        assertEquals(all, data("get-DL", "{\"isGlobalGroup\":true}"));
        // A searchPattern may be combined with isGlobalGroup.
        assertEquals(nonGlobal, data("get-DL", "{\"isGlobalGroup\":false,\"searchPattern\":\"News\"}"));
    }

    @Test
    void searchReturnsEachEntryAsBase64Json() throws Exception {
        Set<String> mail = new HashSet<>();
        for (Object entry : data("search", "{\"searchFilter\":\"(objectClass=user)\"}")) {
            // Each data item is a base64 text of one entry's JSON; the two user entries are told
            // apart by mail.
            mail.add(new JSONObject(new String(Base64.getDecoder().decode((String) entry))).getString("mail"));
        }
        assertEquals(Set.of("ada@quasalia.local", "alan@quasalia.local"), mail);
        Object domain = data("search", "{\"searchFilter\":\"(dc=quasalia)\"}").iterator().next();
        // The domain entry keeps its objectClass values as a list in the order top, domain.
        assertEquals(List.of("top", "domain"), new JSONObject(new String(Base64.getDecoder().decode((String) domain)))
            .getJSONArray("objectClass").toList());
    }

    @Test
    void searchWithoutAFilterAndAnUnknownQueryAreErrorReplies() throws Exception {
        // A missing searchFilter key and an empty value give different texts, and an unknown query
        // name is quoted in its error.
        assertEquals("No search filter key found in query.",
            read(client, "localhost", "search", "{\"sizeLimit\":5}").getString("errorDesc"));
        assertEquals("Search filter value is empty or null in query!",
            read(client, "localhost", "search", "{\"searchFilter\":\"\"}").getString("errorDesc"));
        JSONObject unknown = read(client, "localhost", "get-users", "{}");
        assertTrue(unknown.getBoolean("error"));
        assertEquals("Requested query \"get-users\" not supported", unknown.getString("errorDesc"));
    }

    @Test
    void getCustomAttributeFindsNonSystemAttributesBySearchTextOrList() throws Exception {
        JSONArray found = answer("get-customAttribute", "{\"search\":\"Cost\"}").getJSONArray("data");
        // The text Cost matches only costCenter.
        assertEquals("costCenter", found.getJSONObject(0).getString("lDAPDisplayName"));
        assertEquals(1, found.length());
        Set<String> selected = new HashSet<>();
        // The comma-separated list may hold spaces; objectGUID is named but not returned.
        answer("get-customAttribute", "{\"selectedAttributes\":\"employeeBadge, objectGUID, department\"}")
            .getJSONArray("data").forEach(entry -> selected.add(((JSONObject) entry).getString("lDAPDisplayName")));
        assertEquals(Set.of("employeeBadge", "department"), selected);
    }

    @Test
    void getChildDomainListsTheDomainsOfDomainControllers() throws Exception {
        // The reply keys the list by the root domain's DN and holds the base DN of each mdc entry.
        assertEquals(Set.of("DC=quasalia,DC=local", "DC=child,DC=quasalia,DC=local"),
            new HashSet<>(answer("get-child-domain", "{}").getJSONArray("DC=quasalia,DC=local").toList()));
    }

    @Test
    void dcHeaderPicksHostAndBaseDNOrIsRefused() throws Exception {
        assertEquals(Set.of("OU=Domain Controllers,DC=child" + BASE),
            new HashSet<>(read(client, "127.0.0.1", "get-OU", "{}").getJSONObject("responseMessage").getJSONArray("data").toList()));
        assertEquals("127.0.0.1", read(client, "127.0.0.1", "get-connection-status", "{}")
            .getJSONObject("responseMessage").getString("connectedHost"));
        JSONObject unknown = read(client, "nowhere", "get-OU", "{}");
        assertTrue(unknown.getBoolean("error"));
        // This refusal text comes in body, not in errorDesc as the other errors do.
        assertEquals("Host name provided in the request does not match with provided list of configurable host.",
            unknown.getString("body"));
    }

    @Test
    void droppedConnectionIsOpenedAgain() throws Exception {
        assertTrue(answer("get-connection-status", "{}").getBoolean("connection-status"));
        // Closes every client connection from the server side; the pause lets the client notice,
        // and the next read has to succeed on a new connection.
        server.closeAllConnections(true);
        Thread.sleep(500);
        assertTrue(answer("get-connection-status", "{}").getBoolean("connection-status"));
    }
}
