/*
 * Checks the running web server from outside. Site pages must share one layout, static files and
 * the favicon must be served as stored, and the calendar must render the week asked for. Responses
 * must carry security headers and be logged, and projects seeded in the database must be listed
 * and found. The API must serve its description only to a known client name, and the websocket
 * must greet and echo. RunningProgram.started() in start must run before any request.
 */
package net.dratenix.nojs.server;

import java.util.List;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;
import net.dratenix.shape.data.dto.Dto;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.started();
    }

    /**
     * Fetches a web path without a cookie and fails the test, naming the path, unless it answers
     * 200.
     */
    private static String page(String path) throws Exception {
        HttpResponse<String> response = RunningProgram.get(RunningProgram.WEB + path);
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    @Test
    void theWebServerServesTheSitePages() throws Exception {
        // Each of these pages must carry the shared title and footer.
        for (String path : new String[] {"/", "/home", "/about", "/privacy", "/tos", "/dashboard", "/message", "/register"}) {
            String body = page(path);
            assertTrue(body.contains("<title>nojs</title>") && body.contains("</footer>"), path);
        }
        assertTrue(page("/login").contains("action=\"/access/login\""));
        assertTrue(page("/register").contains("name=\"newemail\""));
        assertTrue(page("/sitemap.xml").startsWith("<?xml"));
        assertTrue(page("/robots.txt").contains("User-agent"));
        // Read as bytes, since a string body would decode the icon as text; it must equal the
        // template file byte for byte.
        HttpResponse<byte[]> icon = HttpClient.newHttpClient().send(RunningProgram.request(RunningProgram.WEB + "/favicon.ico").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("config/templates/localhost/favicon.ico")), icon.body());
        assertTrue(page("/static/css/kevweab.css").contains("body"));
        // A path that climbs out of /static with .. must not reach the config file beside it.
        assertEquals(404, RunningProgram.get(RunningProgram.WEB + "/static/../nojs-main.json").statusCode());
    }

    @Test
    void theCalendarShowsTheAskedWeek() throws Exception {
        assertTrue(page("/calendar").contains("<table class=\"calendar\">"));
        // Week 10 of 2025 is expected to run from a Sunday to a Saturday, the two days checked,
        // with a 17:00 slot shown.
        String week = page("/calendar?year=2025&week=10");
        assertTrue(week.contains("2025-03-02") && week.contains("2025-03-08") && week.contains("17:00"), week);
    }

    @Test
    void securityHeadersAndTheRequestLogComeWithEachPage() throws Exception {
        HttpResponse<String> response = RunningProgram.get(RunningProgram.WEB + "/about?logged", "X-Forwarded-For", "192.0.2.99");
        assertEquals("nosniff", response.headers().firstValue("X-Content-Type-Options").orElse(""));
        assertTrue(response.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'none'"));
        // The request log is expected to record the forwarded address in forwardfor.
        assertFalse(AppContext.persistenceManager().query("select urlname from request_log where forwardfor=?", List.of("192.0.2.99")).isEmpty());
    }

    @Test
    void projectsAreListedAndLookedUp() throws Exception {
        // The table name carries a schema prefix; the project is then looked up by name, and an
        // unknown name answers 404.
        Dto project = Dto.of("kevwe_backend.project");
        project.put("id", "p1");
        project.put("name", "nojs");
        project.put("description", "a site");
        project.put("download_link", "https://example.org/nojs");
        AppContext.persistenceManager().insert(project);
        assertTrue(page("/project/list").contains("p1"));
        assertTrue(page("/project/retrieve/nojs").contains("a site"));
        assertEquals(404, RunningProgram.get(RunningProgram.WEB + "/project/retrieve/none").statusCode());
    }

    @Test
    void theApiServesItsDescriptionToAKnownClient() throws Exception {
        HttpResponse<String> response = RunningProgram.get(RunningProgram.API + "/openapi.json", "x-ssl-client-cn", RunningProgram.CN);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("/content"));
        // The API allows cross-origin calls from any origin.
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        // An unknown client name is refused with some 4xx or 5xx status.
        assertTrue(RunningProgram.get(RunningProgram.API + "/openapi.json", "x-ssl-client-cn", "unknown").statusCode() >= 400);
    }

    @Test
    void theWebsocketGreetsAndEchoes() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The path segment after /ws/debug/ is the token that the server repeats in its greeting.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8082/ws/debug/tok1"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // The default onOpen requests one message; asking for one more after each
                        // text is what lets the echo arrive after the greeting.
                        webSocket.request(1);
                        return CompletableFuture.completedFuture(null);
                    }
                }).get(10, TimeUnit.SECONDS);
        // poll returns null after 10 seconds without a message, which makes the test fail.
        assertTrue(received.poll(10, TimeUnit.SECONDS).startsWith("OPEN with token:[tok1]"));
        socket.sendText("hello", true);
        assertEquals("You sent [hello]", received.poll(10, TimeUnit.SECONDS));
    }
}
