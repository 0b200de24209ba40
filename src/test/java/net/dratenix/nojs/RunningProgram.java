/*
 * Runs the packaged program for the tests and gives them HTTP and mail helpers. initialized runs
 * the jar's init command only when the seeded first user is missing. started calls it, then starts
 * a non-persistent broker and the jar's start command, and waits until ports 8080, 8081 and 8082
 * accept connections. The static process handle, guarded by synchronized, makes every later
 * started call return at once. The request helpers add a Host header and optional header pairs,
 * and mailsTo reads mail files from the outbox folder.
 */
package net.dratenix.nojs;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.activemq.broker.BrokerService;

/**
 * Test helper: the program as a user runs it (java -jar target/nojs.jar start), on the database
 * that java -jar target/nojs.jar init made, with an ActiveMQ broker for its queue readers, and HTTP
 * calls to its servers with the Host of the seeded domain.
 */
public final class RunningProgram {

    public static final String WEB = "http://127.0.0.1:8080";
    public static final String API = "http://127.0.0.1:8081";
    public static final String CN = "<ACCOUNT_TOKEN>";
    public static final Path OUTBOX = Paths.get("outbox");
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Set by the first started call and never cleared.
     */
    private static Process process;

    private RunningProgram() {}

    public static synchronized void initialized() throws Exception {
        // The seeded first user marks an already initialized database, so init is skipped when the
        // tests run again.
        if (AppContext.persistenceManager().query("select id from shp_user where nickname='jane.doe'").isEmpty()) {
            Process init = new ProcessBuilder("java", "-jar", "target/nojs.jar", "init")
                    .redirectErrorStream(true).redirectOutput(new File("target/init.log")).start();
            if (0 != init.waitFor()) {
                throw new IllegalStateException("init failed, see target/init.log");
            }
        }
    }

    public static synchronized void started() throws Exception {
        initialized();
        if (null != process) {
            return;
        }
        // The broker listens on the URL from the program's setup, so the program's queue readers
        // can reach it, and it starts before the program does.
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(AppContext.getSetup().activeMqUrl);
        broker.start();
        process = new ProcessBuilder("java", "-jar", "target/nojs.jar", "start")
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        // Nothing else stops the child process, so it is ended when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int port : new int[] {8080, 8081, 8082}) {
            waitFor(port);
        }
    }

    /**
     * Up to 120 tries with 500 ms pauses give a port about a minute to open before start is
     * reported as failed.
     */
    private static void waitFor(int port) throws Exception {
        for (int i = 0; i < 120; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("port " + port + " did not open, see target/server.log");
    }

    public static HttpResponse<String> get(String url, String... headers) throws Exception {
        return CLIENT.send(request(url, headers).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> postForm(String url, Map<String, String> form, String... headers) throws Exception {
        StringJoiner body = new StringJoiner("&");
        // Keys and values are URL-encoded as UTF-8 and joined with &, so a value "a b" is sent as
        // a+b.
        form.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return CLIENT.send(request(url, headers).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpRequest.Builder request(String url, String... headers) {
        // Every request carries Host localhost, the seeded domain's host, and a 60-second timeout.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("Host", "localhost");
        // headers is read as name, value pairs, so ("Cookie", "a=b") adds one Cookie header; an
        // odd count throws on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return builder;
    }

    /**
     * The mails the relay stand-in delivered to this recipient, oldest first.
     */
    public static List<String> mailsTo(String recipient) throws Exception {
        List<String> mails = new ArrayList<>();
        // No outbox folder means no mail has been written yet, so the result is an empty list.
        if (!Files.isDirectory(OUTBOX)) {
            return mails;
        }
        try (Stream<Path> files = Files.list(OUTBOX)) {
            for (Path p : files.sorted().collect(Collectors.toList())) {
                String mail = Files.readString(p);
                // The newline must follow the address, so an address that only starts with the
                // recipient does not match.
                if (mail.startsWith("To: " + recipient + "\n")) {
                    mails.add(mail);
                }
            }
        }
        return mails;
    }
}
