/*
 * Breaks one directory setting per test and checks the error reply that a get-OU read gets from an
 * in-process LDAP client, plus the table of LDAP error texts. Each test gets a fresh config and
 * server, since the tests change the config in place.
 */
package io.quasalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import io.quasalia.config.Config;
import io.quasalia.ldap.Client;
import io.quasalia.utils.LdapErrorMessage;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DirectoryFailuresTest {
    private InMemoryDirectoryServer server;
    private Config config;

    @BeforeEach
    void start() throws Exception {
        config = TestDirectory.shippedConfig();
        server = TestDirectory.start(config, false);
    }

    @AfterEach
    void stop() {
        server.shutDown(true);
    }

    /** get-OU reads the mdc host, which each test breaks in its own way. */
    private JSONObject getOU() throws Exception {
        // The Client is built only after the test has changed the config.
        JSONObject reply = TestDirectory.read(new Client(config), "localhost", "get-OU", "{}");
        assertTrue(reply.getBoolean("error"), reply.toString());
        return reply;
    }

    @Test
    void wrongPasswordIsReportedWithoutErrorCode() throws Exception {
        TestDirectory.directoryService(config).put("password", "wrong");
        JSONObject reply = getOU();
        assertEquals("Incorrect password", reply.getString("errorDesc"));
        assertFalse(reply.has("errorCode"));
    }

    @Test
    void baseDNTheDirectoryLacksIsReportedAsInvalidCredentials() throws Exception {
        // 49 is the LDAP invalidCredentials result code, which the reply reports for a base DN the
        // directory lacks.
        TestDirectory.host(config, "mdc").put("baseDN", "DC=missing,DC=local");
        JSONObject reply = getOU();
        assertEquals("Invalid AD credentials provided. Please check configuration file. ", reply.getString("errorDesc"));
        assertEquals(49, reply.getInt("errorCode"));
    }

    @Test
    void directoryThatIsDownIsReportedAsUnreachable() throws Exception {
        // The socket is closed before the read, so nothing listens on this port; 91 is the
        // client's connect-error code.
        try (ServerSocket free = new ServerSocket(0)) {
            TestDirectory.host(config, "mdc").put("port", free.getLocalPort());
        }
        JSONObject reply = getOU();
        assertEquals("Unable to connect to provided server.", reply.getString("errorDesc"));
        assertEquals(91, reply.getInt("errorCode"));
    }

    @Test
    void ldapErrorMessageDescribesListedCodesOnly() {
        // Code 10 has a text, with a leading space, while 9 has none and gives null.
        assertEquals(" Incorrect Domain Name", LdapErrorMessage.getLdapExceptionMessage(10));
        assertNull(LdapErrorMessage.getLdapExceptionMessage(9));
    }
}
