/*
 * Runs end-to-end content tests against the started program. Items are created, read, listed and
 * deleted through the API port with the client certificate name header. Rendered pages, topic
 * lists, keyword pages, feeds and uploaded files are read from the web port. The post helpers give
 * each item a random code so runs do not collide, and they fail the test unless creation answers
 * 201. Several tests leave their items in place, so lists also hold items from earlier tests and
 * runs.
 */
package net.dratenix.nojs.rest.api;

import static net.dratenix.nojs.RunningProgram.API;
import static net.dratenix.nojs.RunningProgram.CN;
import static net.dratenix.nojs.RunningProgram.WEB;
import static net.dratenix.nojs.RunningProgram.get;
import static net.dratenix.nojs.RunningProgram.request;
import static net.dratenix.nojs.RunningProgram.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import net.dratenix.nojs.RunningProgram;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContentTest {

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.started();
    }

    private static String post(String tag, String title, String markdown) throws Exception {
        // The code is c- plus the first 8 characters of a random UUID, such as c-1a2b3c4d.
        return post(tag, "c-" + UUID.randomUUID().toString().substring(0, 8), title, markdown);
    }

    private static String post(String tag, String code, String title, String markdown) throws Exception {
        JSONObject item = new JSONObject().put("tag", tag).put("code", code).put("title", title).put("domain", "localhost")
                .put("content", Base64.getEncoder().encodeToString(markdown.getBytes(StandardCharsets.UTF_8)));
        HttpResponse<String> response = send(request(API + "/content", "x-ssl-client-cn", CN, "Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(item.toString())));
        assertEquals(201, response.statusCode(), response.body());
        return code;
    }

    private static String page(String path) throws Exception {
        HttpResponse<String> response = get(WEB + path);
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    @Test
    void theContentApiCreatesListsReadsAndDeletesItems() throws Exception {
        String code = post("blog", "Api Item", "# Api\n\ntext");
        HttpResponse<String> item = get(API + "/content/" + code, "x-ssl-client-cn", CN);
        assertEquals("Api Item", new JSONObject(item.body()).getString("title"));
        // The list is searched for the code in the JSON id field, so an item's id is the code it
        // was posted with.
        assertTrue(get(API + "/content?tag=blog", "x-ssl-client-cn", CN).body().contains("\"id\":\"" + code + "\""));

        assertEquals(200, send(request(API + "/content/" + code, "x-ssl-client-cn", CN).DELETE()).statusCode());
        assertFalse(get(API + "/content?tag=blog", "x-ssl-client-cn", CN).body().contains(code));
        // A certificate name that maps to no account must get an error status of 400 or above.
        assertTrue(get(API + "/content?tag=blog", "x-ssl-client-cn", "nobody").statusCode() >= 400);
    }

    @Test
    void anItemWhoseCodeHoldsAnApostropheIsServedAndDeleted() throws Exception {
        // The apostrophe in the code and in the title must survive the page lookup, the API read
        // and the delete.
        String code = post("blog", "o'clock-" + UUID.randomUUID().toString().substring(0, 8), "Five O'Clock", "# Tea\n\nat five");
        assertTrue(page("/blog/" + code).contains("<h1>Tea</h1>"));
        assertEquals("Five O'Clock", new JSONObject(get(API + "/content/" + code, "x-ssl-client-cn", CN).body()).getString("title"));
        assertEquals(200, send(request(API + "/content/" + code, "x-ssl-client-cn", CN).DELETE()).statusCode());
        assertFalse(get(API + "/content?tag=blog", "x-ssl-client-cn", CN).body().contains(code));
    }

    @Test
    void anUploadedFileIsServedAsAResource() throws Exception {
        String name = "up-" + UUID.randomUUID().toString().substring(0, 8) + ".txt";
        String boundary = "nojsboundary";
        // A hand-built multipart body with a single file part named uploadedFile; the CRLF line
        // ends and the closing --boundary-- follow the multipart format.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + name
                + "\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--" + boundary + "--\r\n";
        assertEquals(200, send(request(API + "/file", "x-ssl-client-cn", CN, "Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());

        HttpResponse<String> resource = get(WEB + "/resource/" + name);
        assertEquals("file content", resource.body());
        assertTrue(resource.headers().firstValue("Content-Disposition").orElse("").contains("attachment"));
        assertEquals(400, get(WEB + "/resource/..").statusCode());
    }

    @Test
    void aTopicListsItsItemsNewestFirstTenAPage() throws Exception {
        String oldest = post("weekly", "Oldest Letter", "old");
        // The pause of over a second keeps the oldest item's time apart from the ten posted after
        // it.
        Thread.sleep(1100);
        String newest = null;
        for (int i = 0; i < 10; i++) {
            newest = post("weekly", "Letter " + i, "new");
        }
        String first = page("/weekly");
        // Splitting on "<li " gives one more piece than there are items, so 11 pieces mean 10
        // items on the first page.
        assertEquals(10, first.split("<li ").length - 1);
        // The ten newer items fill the first page and push the oldest one to page=1.
        assertTrue(first.contains("/weekly/" + newest) && !first.contains("/weekly/" + oldest));
        assertTrue(first.contains("/weekly?page=1"));
        assertTrue(page("/weekly?page=1").contains("/weekly/" + oldest));
        assertEquals(404, get(WEB + "/nosuchtopic").statusCode());
    }

    @Test
    void anItemRendersItsMarkdownWithKeywordsAndShareLinks() throws Exception {
        String code = post("blog", "Java Notes", "# Heading\n\nSome **golang** words.");
        // The index is rebuilt before the page is read, because the keyword link and the keyword
        // page are both checked afterwards.
        assertEquals(200, get(API + "/action/index/rebuild", "x-ssl-client-cn", CN).statusCode());

        String item = page("/blog/" + code);
        assertTrue(item.contains("<h1>Heading</h1>") && item.contains("<strong>golang</strong>") && item.contains("Java Notes"));
        assertTrue(item.contains("href=\"/keyword/golang\""));
        assertTrue(item.contains("Share on Twitter"));
        assertTrue(page("/keyword/golang").contains("/blog/" + code));
    }

    @Test
    void theFeedsListTheItemsNewestFirst() throws Exception {
        String older = post("blog", "Older Feed Item", "older");
        Thread.sleep(1100);
        String newer = post("blog", "Newer Feed Item", "newer");
        String feed = page("/rss/blog");
        assertTrue(feed.contains("<rss") && feed.contains("version=\"2.0\""));
        assertTrue(feed.indexOf("https://localhost/blog/" + newer) < feed.indexOf("https://localhost/blog/" + older));
        assertTrue(page("/rss/").contains("https://localhost/blog/" + newer));
        HttpResponse<String> none = get(WEB + "/rss/nosuch");
        // An unknown feed topic answers 500 with a message, while an unknown topic page answers
        // 404.
        assertEquals(500, none.statusCode());
        assertTrue(none.body().contains("Feed not available"));
    }
}
