import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the outside mail relay that EmailWebService posts to (http://localhost:10085/mail).
 * Each posted mail {recipient, subject, body in Base64} is delivered as one file in the outbox
 * folder (first argument, default "outbox"): recipient, subject, a blank line and the decoded body.
 * Run: java -cp "target/nojs.jar:target/lib/*" stubs/MailRelay.java [outbox]
 */
public class MailRelay {

    public static void main(String[] args) throws Exception {
        Path outbox = Paths.get(args.length > 0 ? args[0] : "outbox");
        Files.createDirectories(outbox);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 10085), 0);
        server.createContext("/mail", exchange -> {
            JSONObject answer = new JSONObject();
            int status = 200;
            try {
                JSONObject mail = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String body = new String(Base64.getMimeDecoder().decode(mail.getString("body")), StandardCharsets.UTF_8);
                String id = System.currentTimeMillis() + "-" + UUID.randomUUID();
                Files.writeString(outbox.resolve(id + ".mail"), "To: " + mail.getString("recipient") + "\nSubject: "
                        + mail.getString("subject") + "\n\n" + body, StandardCharsets.UTF_8);
                answer.put("status", "sent").put("id", id);
            } catch (Exception e) {
                status = 400;
                answer.put("status", "rejected").put("reason", String.valueOf(e.getMessage()));
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("Mail relay on http://localhost:10085/mail, outbox " + outbox.toAbsolutePath());
    }
}
