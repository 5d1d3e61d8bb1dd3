// Stand-in for Active Directory, which can't be had here: the UnboundID LDAP SDK's in-memory
// directory server with no schema, loaded from directory.ldif beside this file. It listens on the
// domain-controller port (mdc) and the global-catalog port (rootDC) of config.json and binds its
// account. With --tls both listeners speak TLS with a self-signed certificate, whose trust store
// is written to target/directory-stub-truststore.jks for the agent's -Djavax.net.ssl.trustStore.
// Run from the repository's root:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=directory.DirectoryStub [-Dexec.args=--tls]

package directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONObject;

public final class DirectoryStub {
    public static final String BASE_DN = "DC=quasalia,DC=local";
    public static final String LDIF = "stubs/directory/directory.ldif";
    public static final String TRUST_STORE = "target/directory-stub-truststore.jks";

    private DirectoryStub() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject directory = new JSONObject(Files.readString(Path.of("config.json")))
            .getJSONObject("authentication").getJSONObject("DirectoryService");
        int port = directory.getJSONArray("mdc").getJSONObject(0).getInt("port");
        int gcPort = directory.getJSONArray("rootDC").getJSONObject(0).getInt("port");
        boolean tls = List.of(args).contains("--tls");
        start(directory.getString("userName"), directory.getString("password"), port, gcPort, tls);
        System.out.println("Directory stand-in listening on ports " + port + " and " + gcPort
            + (tls ? " over TLS; trust store " + TRUST_STORE : ""));
        Thread.currentThread().join();
    }

    /**
     * Starts the server on the two ports (0 picks a free one) with one bind account.
     */
    public static InMemoryDirectoryServer start(String bindDN, String password, int port, int gcPort,
                                                boolean tls) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        // Keeps the subschemaSubentry of the LDIF instead of the server's own.
        config.setGenerateOperationalAttributes(false);
        config.addAdditionalBindCredentials(bindDN, password);
        if (tls) {
            SSLServerSocketFactory factory = serverSocketFactory();
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("dc", port, factory),
                InMemoryListenerConfig.createLDAPSConfig("gc", gcPort, factory));
        } else {
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("dc", port),
                InMemoryListenerConfig.createLDAPConfig("gc", gcPort));
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, LDIF);
        server.startListening();
        return server;
    }

    private static SSLServerSocketFactory serverSocketFactory() throws Exception {
        ObjectPair<File, char[]> keyStore =
            SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("directory-stub", "JKS");
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore.getFirst())) {
            keys.load(in, keyStore.getSecond());
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        String alias = keys.aliases().nextElement();
        trust.setCertificateEntry(alias, keys.getCertificate(alias));
        new File(TRUST_STORE).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(TRUST_STORE)) {
            trust.store(out, "changeit".toCharArray());
        }
        return new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null), null)
            .createSSLServerSocketFactory();
    }
}
