/*
 * Runs the agent as a separate java process against the node gateway script and an in-memory
 * directory, and reads the lines the gateway prints to check connecting, answering, reconnecting
 * and each way the agent exits. All tests share one directory server and one config, and each test
 * starts its own processes, which are killed after it. await consumes the gateway output in order,
 * so each check waits for a line printed after the one the previous check matched.
 */
package io.quasalia;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import io.quasalia.config.Config;
import io.quasalia.utils.JacksonFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the agent as its users do, in its own JVM, against the gateway stand-in of stubs/gateway
 * and the directory stand-in.
 */
class AgentTest {
    private static InMemoryDirectoryServer directory;
    private static Config config;
    private static int gatewayPort;
    private final List<Process> processes = new ArrayList<>();
    /**
     * Filled by one reader thread per gateway process; after a gateway restart it holds lines of
     * both processes, which await tells apart only by their text.
     */
    private final BlockingQueue<String> gatewayLines = new LinkedBlockingQueue<>();
    private Path agentLog;

    @BeforeAll
    static void startDirectory() throws Exception {
        config = TestDirectory.shippedConfig();
        directory = TestDirectory.start(config, false);
        // Opening and closing a socket on port 0 finds a port that is free at this moment, which
        // the gateway script is later told to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            gatewayPort = free.getLocalPort();
        }
        config.setGatewaybaseurl("http://localhost:" + gatewayPort);
        // Short reconnection delays let the agent find a restarted gateway well within await's
        // 20-second wait per line.
        config.setReconnectionDelay(200);
        config.setReconnectionDelayMax(500);
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    @AfterEach
    void stopProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    private OutputStream gateway(String token) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/gateway/gateway.js").redirectErrorStream(true);
        builder.environment().put("GATEWAY_PORT", String.valueOf(gatewayPort));
        builder.environment().put("GATEWAY_TOKEN", token);
        Process gateway = builder.start();
        processes.add(gateway);
        // Drains the merged stdout and stderr into gatewayLines, which is the only way await ever
        // sees the gateway's output.
        new Thread(() -> new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8))
            .lines().forEach(gatewayLines::add)).start();
        await("gateway listening");
        return gateway.getOutputStream();
    }

    /** Starts the agent with a config.properties, first on its classpath, naming the given settings. */
    private Process agent(Path settings, String... args) throws IOException {
        Path folder = Files.createTempDirectory("agent");
        // The temp folder goes first on the classpath below, so this config.properties is the one
        // the agent finds, and it points the agent at the JSON written by settings().
        Files.writeString(folder.resolve("config.properties"), "reader.config=" + settings);
        agentLog = folder.resolve("agent.log");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", folder + File.pathSeparator + System.getProperty("java.class.path"), "io.quasalia.socket.Client"));
        command.addAll(List.of(args));
        Process agent = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(agentLog.toFile()).start();
        processes.add(agent);
        return agent;
    }

    private static Path settings() throws IOException {
        Path settings = Files.createTempFile("config", ".json");
        // Writes the config as this class has changed it, gateway URL and directory ports
        // included, with the same Jackson mapper as the agent's classes use.
        return Files.writeString(settings, JacksonFactory.getMapper().writeValueAsString(config));
    }

    /** The first gateway line from now on that starts with the given text. */
    private String await(String start) throws InterruptedException {
        // Each poll waits up to 20 seconds for the next line, so a gateway that keeps printing
        // other lines keeps this waiting; 20 seconds of silence ends the loop with the
        // AssertionError. Lines that don't match are dropped for good.
        for (String line = gatewayLines.poll(20, SECONDS); line != null; line = gatewayLines.poll(20, SECONDS)) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("The gateway printed no line starting with " + start);
    }

    /** Types a read request into the gateway and returns the reply the agent emitted on its id. */
    private JSONObject request(OutputStream gateway, String id, String query) throws Exception {
        gateway.write(String.format("{\"id\":\"%s\",\"headers\":{\"DC\":\"localhost\"},\"body\":{\"query\":\"%s\"}}%n",
            id, query).getBytes(StandardCharsets.UTF_8));
        gateway.flush();
        // The gateway prints a reply as its id, a space and the JSON; for the id "status-1" the
        // JSON starts at index 9.
        return new JSONObject(await(id + " ").substring(id.length() + 1));
    }

    @Test
    void agentConnectsAnswersAndReconnectsAfterTheGatewayRestarts() throws Exception {
        OutputStream gateway = gateway("stub-token");
        agent(settings());
        await("agent connected (vhost quasalia.local)");
        JSONObject status = request(gateway, "status-1", "get-connection-status").getJSONObject("responseMessage");
        assertTrue(status.getBoolean("connection-status"));
        assertEquals("localhost", status.getString("connectedHost"));

        // Index 0 is the first gateway, added before the agent; waitFor lets its port be freed
        // before the second gateway binds the same one.
        processes.get(0).destroy();
        processes.get(0).waitFor();
        gateway = gateway("stub-token");
        await("agent connected");
        assertNotNull(request(gateway, "status-2", "get-connection-status").getJSONObject("responseMessage"));
    }

    @Test
    void refusedTokenEndsTheAgent() throws Exception {
        gateway("another-token");
        // A gateway holding a different token refuses the agent, which must exit within 20 seconds
        // and log the refusal.
        assertTrue(agent(settings()).waitFor(20, SECONDS));
        assertTrue(Files.readString(agentLog).contains("Connection request refused: Invalid token"));
    }

    @Test
    void wrongPasswordGivenOnTheCommandLineIsRepliedThenEndsTheAgent() throws Exception {
        OutputStream gateway = gateway("stub-token");
        // The directory user name and a wrong password go on the command line; the agent still
        // connects and answers with the error before ending.
        Process agent = agent(settings(), (String) TestDirectory.directoryService(config).get("userName"), "wrong");
        await("agent connected");
        assertEquals("Incorrect password", request(gateway, "status", "get-connection-status").getString("errorDesc"));
        assertTrue(agent.waitFor(20, SECONDS));
    }

    @Test
    void unreadableConfigEndsTheAgent() throws Exception {
        // No gateway is started here: a settings path that does not exist must end the agent
        // before it would connect.
        assertTrue(agent(Path.of("missing.json")).waitFor(20, SECONDS));
        assertTrue(Files.readString(agentLog).contains("Received config is corrupted"));
    }
}
