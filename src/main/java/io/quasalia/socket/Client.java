/*
 * Connects to a socket.io gateway, runs each incoming request through the LDAP client and emits
 * the JSON result back under the request's id. The constructor loads the config before building
 * the socket and the LDAP client, since both read it, and every listener is attached before run()
 * calls connect. Messages are parsed in the socket callback, while the LDAP work runs on a
 * five-thread pool. One OkHttpClient carries all transport traffic, so the exit path can wait on
 * it. A credential failure in a response, a JSON connect error, a bad URL or an unreadable config
 * ends the process with status 0.
 */
package io.quasalia.socket;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.quasalia.config.Config;
import io.quasalia.utils.Constants;
import io.quasalia.utils.JacksonFactory;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.quasalia.utils.Constants.AUTH_TOKEN;
import static io.quasalia.utils.Constants.CONFIG_FILE;
import static io.quasalia.utils.Constants.CONFIG_PROPERTIES;
import static io.quasalia.utils.Constants.CONNECTION_ID;
import static io.quasalia.utils.Constants.DIRECTORY_SERVICE;
import static io.quasalia.utils.Constants.DISCONNECT;
import static io.quasalia.utils.Constants.ERROR;
import static io.quasalia.utils.Constants.ERROR_CODE;
import static io.quasalia.utils.Constants.ERROR_DESCRIPTION;
import static io.quasalia.utils.Constants.INCORRECT_CREDENTIALS_RESULT_CODE;
import static io.quasalia.utils.Constants.INCORRECT_PASSWORD;
import static io.quasalia.utils.Constants.INDEX_OF_MESSAGE;
import static io.quasalia.utils.Constants.LDAP_PASSWORD;
import static io.quasalia.utils.Constants.LDAP_USERNAME;
import static io.quasalia.utils.Constants.RECONNECTION;
import static io.quasalia.utils.Constants.RECONNECTION_ATTEMPT;
import static io.quasalia.utils.Constants.VHOST;
import static io.quasalia.utils.JacksonFactory.getMapper;

public class Client implements Runnable {
    /**
     * Set once by createSocket; if the gateway URL fails to parse, the process exits before the
     * field could be used.
     */
    private Socket socket;
    private io.quasalia.ldap.Client ldapClient;
    private Config config;
    private static final Logger logger = LoggerFactory.getLogger(Client.class);
    /**
     * Fixed pool of five threads: at most five LDAP requests run at a time, and further ones wait
     * in the pool's queue.
     */
    private ExecutorService executorService;
    /**
     * createSocket gives this client to socket.io as both the call factory and the web socket
     * factory, so draining its dispatcher in sendResponse covers every transport call.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Order matters: the config must be loaded before the socket and LDAP client are built from
     * it. The pool is created after the request listener is registered. This works because the
     * listener only reads the field when a request arrives, and none can arrive before run()
     * connects.
     */
    public Client(String[] args) {
        readConfig(args);
        buildSocket();
        ldapClient = new io.quasalia.ldap.Client(config);
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * The program arguments go to readConfig, where exactly two of them replace the LDAP user name
     * and password from the config file.
     */
    public static void main(String[] args) {
        new Client(args).run();
    }

    @Override
    public void run() {
        socket.connect();
        logger.info("Connected to server.");
    }

    private void setupRequestListener() {
        logger.info("Socket started listening...");
        // The first argument of each request event (INDEX_OF_MESSAGE is 0) is parsed in the socket
        // callback. The LDAP call is then handed to the pool, so a slow directory does not hold up
        // further socket events.
        socket.on(Constants.REQUEST, args -> {
            try {
                Message message = getMessage(args[INDEX_OF_MESSAGE].toString());
                executorService.submit(() -> {
                    JSONObject response = ldapClient.process(message);
                    // The reply event is named by the request's id, which pairs each response with
                    // the request that caused it.
                    sendResponse(message.getId(), response);
                });
            } catch (IOException exception) {
                // A message that can't be parsed has no id to reply on, so it is logged and dropped.
                logger.error("Received message is corrupted. Can't process it: {}", exception.getMessage());
            }
        });
    }

    private void sendResponse(String uuid, JSONObject response) {
        logger.info("Response received from LDAP client is: {}", response);
        socket.emit(uuid, response);
        logger.info("Response sent.");
        // The emit only queues the reply. On a credential error the socket is closed, which writes
        // the queued reply ahead of the close, and the process ends once the HTTP client's calls,
        // the web socket's included, have ended.
        if (checkSystemExit(response)) {
            CountDownLatch closed = new CountDownLatch(1);
            // The listener is attached before close() so the close event cannot fire unseen.
            socket.io().once(Manager.EVENT_CLOSE, args -> closed.countDown());
            socket.close();
            ExecutorService calls = httpClient.dispatcher().executorService();
            try {
                // The await result is ignored: after five seconds the shutdown goes ahead whether
                // or not the close was seen.
                closed.await(5, TimeUnit.SECONDS);
                // shutdown lets running calls finish but accepts no new ones; awaitTermination
                // then waits at most five more seconds.
                calls.shutdown();
                calls.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the exit below still runs.
                Thread.currentThread().interrupt();
            }
            // The process ends with status 0 even though a credential error triggered the exit.
            System.exit(0);
        }
    }

    /**
     * Missing keys leave errorCode at 0 and errorDesc empty, which match neither test. Example:
     * {"errorCode":49} returns true, {"errorDesc":"Incorrect password"} returns true, and
     * {"errorCode":91} returns false.
     */
    private boolean checkSystemExit(JSONObject response) {
        int errorCode = 0;
        String errorDesc = "";
        if (response.has(ERROR_CODE)) {
            errorCode = response.getInt(ERROR_CODE);
        }
        if (response.has(ERROR_DESCRIPTION)) {
            errorDesc = response.getString(ERROR_DESCRIPTION);
        }
        // INCORRECT_CREDENTIALS_RESULT_CODE is an Integer, so == here unboxes it and compares
        // values; the description must match exactly, case included.
        return errorCode == INCORRECT_CREDENTIALS_RESULT_CODE || errorDesc.equals(INCORRECT_PASSWORD);
    }

    /**
     * The socket must exist before listeners can be attached, so createSocket runs first.
     */
    private void buildSocket() {
        createSocket();
        setupRequestListener();
        // Reconnection events are emitted by the Manager behind the socket, which is why they are
        // registered on socket.io() rather than on the socket.
        socket.io().on(RECONNECTION_ATTEMPT, args -> logger.error("Trying to re-connect to server..."));
        socket.io().on(RECONNECTION, args -> logger.info("Server re-connected"));
        socket.on(DISCONNECT, args -> logger.error("Server disconnected."));
        socket.on(ERROR, args -> logger.error("Error occurred: {}", args[0]));
        // Only a first argument whose text parses as a JSON object ends the process; any other
        // connect error is not handled here, and the built-in reconnection carries on. Both
        // branches exit with status 0. The token or connection-ID case logs just the message text,
        // and the other case logs the whole object.
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            if (args.length > 0 && isValidJSON(args[0].toString())){
                JSONObject errorObject = (JSONObject) args[0];
                String errorString = errorObject.getString("message");
                if(errorString.contains("Invalid token") || errorString.contains("Invalid connection ID")){
                    logger.error("Connection request refused: {}", errorString);
                    System.exit(0);
                }
                logger.error("Connection request refused: {}", args[0]);
                System.exit(0);
            }
        });
    }

    /**
     * Returns true only when the text parses as a JSON object. For example, {"a":1} gives true,
     * while [1] or plain text gives false, because JSONObject rejects input that is not an object.
     */
    public boolean isValidJSON(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private void createSocket() {
        logger.info("Creating socket...");
        try {
            // The path appends /socket.io to the configured gateway path, so "/gw" becomes
            // "/gw/socket.io". The token travels in the auth payload, and the connection ID and
            // vhost travel as HTTP headers.
            IO.Options options = IO.Options.builder()
                    .setPath(config.getGatewaypath() + "/socket.io")
                    .setExtraHeaders(addExtraHeaders())
                    .setReconnectionDelay(config.getReconnectionDelay())
                    .setReconnectionDelayMax(config.getReconnectionDelayMax())
                    .setAuth(Collections.singletonMap(AUTH_TOKEN, config.getToken()))
                    .setReconnection(true)
                    .build();
            // The same client serves both transports; sendResponse relies on this to wait for all
            // traffic before exiting.
            options.callFactory = httpClient;
            options.webSocketFactory = httpClient;
            socket = IO.socket(config.getGatewaybaseurl(), options);
        } catch (URISyntaxException exception) {
            // Exits with status 0, so nothing runs with the socket unset.
            logger.error("Provided server URL could not be parsed as a URI reference. Please check passed server URL. URL {}", config.getGatewaybaseurl());
            System.exit(0);
        }
        logger.info("Socket created.");
    }

    /**
     * JsonParseException and JsonMappingException both extend IOException, so they must be caught
     * before it. Each failure is logged and ends the process with status 0.
     */
    private void readConfig(String[] ldapCreds){
        try {
            // The file path is found indirectly: the config.properties classpath resource names it
            // under the reader.config key.
            config = getMapper().readValue(configFile(CONFIG_FILE), Config.class);
            logger.info("Config received: {}", config);
            replaceUserCreds(ldapCreds);
        } catch (JsonParseException e) {
            logger.error("Error while parsing config file: {}", e.getMessage());
            System.exit(0);
        } catch (JsonMappingException e) {
            logger.error("Error while mapping config file: {}", e.getMessage());
            System.exit(0);
        } catch (IOException e) {
            logger.error("Received config is corrupted. Can't process it.");
            System.exit(0);
        }
    }

    /**
     * Runs only when exactly two arguments were given; otherwise the credentials from the file
     * stay. It requires the authentication map to hold a DirectoryService map, which is changed in
     * place and then written back.
     */
    private void replaceUserCreds(String[] creds) {
        if(creds.length == 2){
            String userName = creds[0];
            String password = creds[1];
            Map<String, Object> auth = config.getLdapAuthentication();
            Map<String, Object> directoryService = (Map<String, Object>) auth.get(DIRECTORY_SERVICE);
            directoryService.put(LDAP_USERNAME, userName );
            directoryService.put(LDAP_PASSWORD, password );
            auth.put(DIRECTORY_SERVICE, directoryService);
            config.setLdapAuthentication(auth);
        }
    }

    private File configFile(String configPath) throws IOException {
        Properties properties = new Properties();
        // config.properties must be on the classpath. The property named by configPath supplies
        // the file path, which is resolved against the working directory if it is relative.
        properties.load(Client.class.getClassLoader().getResourceAsStream(CONFIG_PROPERTIES));
        return new File(properties.getProperty(configPath));
    }

    /**
     * socket.io extra headers map each name to a list of values; each header here carries a single
     * value.
     */
    private Map<String, List<String>> addExtraHeaders() {
        HashMap<String, List<String>> extraHeaders = new HashMap<>();
        extraHeaders.put(CONNECTION_ID, new ArrayList<>(Arrays.asList(config.getConnectionID())));
        extraHeaders.put(VHOST, new ArrayList<>(Arrays.asList(config.getVhost())));
        return extraHeaders;
    }

    /**
     * The shared mapper ignores unknown fields, so extra keys in a message are tolerated.
     * Malformed JSON throws IOException, which setupRequestListener catches.
     */
    public Message getMessage(String jsonString) throws IOException {
        Message message = getMapper().readValue(jsonString, Message.class);
        logger.info("Message received: {}", message);
        return message;
    }
}
