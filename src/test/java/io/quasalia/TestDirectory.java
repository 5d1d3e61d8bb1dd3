package io.quasalia;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import directory.DirectoryStub;
import io.quasalia.config.Config;
import io.quasalia.ldap.Client;
import io.quasalia.socket.Message;
import io.quasalia.utils.JacksonFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts the directory stand-in in-process and points the shipped config.json at it.
 */
final class TestDirectory {
    private TestDirectory() {
    }

    static Config shippedConfig() throws IOException {
        return JacksonFactory.getMapper().readValue(new File("config.json"), Config.class);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> directoryService(Config config) {
        return (Map<String, Object>) config.getLdapAuthentication().get("DirectoryService");
    }

    /** The first host entry of the "mdc" or "rootDC" list. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> host(Config config, String list) {
        return ((List<Map<String, Object>>) directoryService(config).get(list)).get(0);
    }

    /** Starts the stand-in on free ports and writes them into the config's mdc and rootDC. */
    static InMemoryDirectoryServer start(Config config, boolean tls) throws Exception {
        Map<String, Object> directory = directoryService(config);
        InMemoryDirectoryServer server = DirectoryStub.start((String) directory.get("userName"),
            (String) directory.get("password"), 0, 0, tls);
        host(config, "mdc").put("port", server.getListenPort("dc"));
        host(config, "rootDC").put("port", server.getListenPort("gc"));
        return server;
    }

    /** Parses a request as the agent does and hands it to the LDAP client. */
    static JSONObject send(Client client, String message) throws IOException {
        return client.process(JacksonFactory.getMapper().readValue(message, Message.class));
    }

    static JSONObject read(Client client, String dc, String query, String parameters) throws IOException {
        return send(client, String.format(
            "{\"id\":\"r\",\"headers\":{\"DC\":\"%s\"},\"body\":{\"query\":\"%s\",\"queryParameters\":%s}}",
            dc, query, parameters));
    }
}
