/*
 * Starts the directory with TLS listeners, turns on isSSL and checks that a connection-status read
 * succeeds.
 */
package io.quasalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import directory.DirectoryStub;
import io.quasalia.config.Config;
import io.quasalia.ldap.Client;

import org.junit.jupiter.api.Test;

class LdapsTest {
    @Test
    void isSSLConnectsOverTls() throws Exception {
        Config config = TestDirectory.shippedConfig();
        InMemoryDirectoryServer server = TestDirectory.start(config, true);
        try {
            TestDirectory.directoryService(config).put("isSSL", true);
            // Makes the JVM trust the self-signed certificate written by DirectoryStub; the
            // property stays set for any later test in the same JVM.
            System.setProperty("javax.net.ssl.trustStore", DirectoryStub.TRUST_STORE);
            assertTrue(TestDirectory.read(new Client(config), "localhost", "get-connection-status", "{}")
                .getJSONObject("responseMessage").getBoolean("connection-status"));
        } finally {
            server.shutDown(true);
        }
    }
}
