/*
 * Drives the running program over HTTP as a logged-in user and, for surveys and the weekly letter,
 * through the JSON API, which identifies its caller by the x-ssl-client-cn header. start logs in
 * once and keeps the session cookie in a static field that every test reuses, so it must run
 * before the tests. The same pages fetched without that cookie are expected to answer 404. Several
 * tests seed rows straight through AppContext.persistenceManager() and then check what the web
 * pages render. Mail is checked by reading what mailsTo returns for an address before and after an
 * action.
 */
package net.dratenix.nojs.rest.web;

import static net.dratenix.nojs.RunningProgram.API;
import static net.dratenix.nojs.RunningProgram.CN;
import static net.dratenix.nojs.RunningProgram.WEB;
import static net.dratenix.nojs.RunningProgram.get;
import static net.dratenix.nojs.RunningProgram.mailsTo;
import static net.dratenix.nojs.RunningProgram.postForm;
import static net.dratenix.nojs.RunningProgram.request;
import static net.dratenix.nojs.RunningProgram.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;
import net.dratenix.nojs.services.crm.SurveyService;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gallery, CRM prospects, surveys and the mailing-list send.
 */
class MembersTest {

    /**
     * Only the name=value part of the session cookie, sent back as a Cookie header; it is empty if
     * the login set none.
     */
    private static String cookie;

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.started();
        HttpResponse<String> login = postForm(WEB + "/access/login",
                Map.of("username", "jane.doe", "password", "<FIRST_USER_PASSWORD>", "role", "role-self-provisioning"));
        // Keeps what precedes the first semicolon, e.g. "SID=ab12; Path=/; HttpOnly" gives
        // "SID=ab12"; a missing header gives "".
        cookie = login.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
    }

    /**
     * Posts the JSON object to the API with the client name CN in x-ssl-client-cn; StartTest shows
     * that an unknown name gets a status of 400 or more.
     */
    private static HttpResponse<String> api(String path, JSONObject body) throws Exception {
        return send(request(API + path, "x-ssl-client-cn", CN, "Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /**
     * Collects capture group 1 of every match in document order, so the regex must have a group;
     * no match gives an empty list.
     */
    private static List<String> all(String regex, String text) {
        List<String> found = new java.util.ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    void aLoggedInUserUploadsListsViewsAndDownloadsGalleryFiles() throws Exception {
        assertTrue(get(WEB + "/r/gallery/upload", "Cookie", cookie).body().contains("enctype=\"multipart/form-data\""));
        // Eight hex digits of a random UUID keep the file name, and so the content and its hash,
        // distinct between runs.
        String name = "pic-" + UUID.randomUUID().toString().substring(0, 8) + ".png";
        String content = "png " + name;
        // Hand-built multipart body with boundary b: one part named uploadedFile, CRLF line ends
        // as the multipart format requires, closed by --b--.
        String body = "--b\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + name
                + "\"\r\nContent-Type: image/png\r\n\r\n" + content + "\r\n--b--\r\n";
        assertEquals(200, send(request(WEB + "/r/gallery/upload", "Cookie", cookie, "Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());

        // The gallery is expected to address a file by the SHA-256 hex of its content, not by its
        // name; commons-codec hashes the UTF-8 bytes of the string.
        String hash = org.apache.commons.codec.digest.DigestUtils.sha256Hex(content);
        String list = get(WEB + "/r/gallery/", "Cookie", cookie).body();
        assertTrue(list.contains("<a href=\"/r/gallery/" + hash + "\">" + name + "</a>"), list);

        HttpResponse<String> view = get(WEB + "/r/gallery/" + hash, "Cookie", cookie);
        assertEquals(content, view.body());
        assertEquals("image/png", view.headers().firstValue("Content-Type").orElse(""));
        HttpResponse<String> download = get(WEB + "/r/gallery/download/" + hash, "Cookie", cookie);
        assertEquals(content, download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"" + name + "\""));

        // Without the session cookie both the list and a single file answer 404.
        assertEquals(404, get(WEB + "/r/gallery/").statusCode());
        assertEquals(404, get(WEB + "/r/gallery/" + hash).statusCode());

        String page = "<p>" + name + "</p>";
        // Same body re-sent as an .html file: the first replace touches only the filename
        // attribute, the one place where the name is followed by a quote, and the second swaps the
        // content for markup, which then gets its own hash.
        send(request(WEB + "/r/gallery/upload", "Cookie", cookie, "Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body.replace(name + "\"", name + ".html\"").replace(content, page))));
        HttpResponse<String> markup = get(WEB + "/r/gallery/" + org.apache.commons.codec.digest.DigestUtils.sha256Hex(page), "Cookie", cookie);
        assertEquals(page, markup.body());
        // Markup must come back as a download attachment, while the PNG above is served with its
        // image type.
        assertTrue(markup.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
    }

    @Test
    void theGalleryListsTheNewestUploadFirst() throws Exception {
        // Rows are tied to each account of jane.doe, the user logged in by start, so they appear
        // in that user's list.
        String idUser = AppContext.persistenceManager().query("select id from shp_user where nickname=?", List.of("jane.doe")).get(0).get("id");
        String tag = UUID.randomUUID().toString().substring(0, 8);
        for (IDto account : AppContext.persistenceManager().query("select id from shp_account where id_user=?", List.of(idUser))) {
            for (String hour : new String[] {"11", "12"}) {
                // Two uploads per account, at hours 11 and 12 of a far-future day, so they should
                // sort above any real upload; filehash is just tag plus hour, since only the order
                // is checked.
                AppContext.persistenceManager().execute("insert into gal_upload (id,filehash,filename,id_domain,id_owner,pubdate) values('%s','%s','%s','%s','%s','2100-01-01 %s:30:00')",
                        UUID.randomUUID().toString(), tag + hour, "at-" + hour + "-" + tag, Domain.of("localhost").id, account.get("id"), hour);
            }
        }
        String list = get(WEB + "/r/gallery/", "Cookie", cookie).body();
        // The at-12 entry must be present (index not -1) and must come before the at-11 one, i.e.
        // newest first by pubdate.
        assertTrue(list.indexOf("at-12-" + tag) >= 0 && list.indexOf("at-12-" + tag) < list.indexOf("at-11-" + tag), list);
    }

    @Test
    void prospectsArePagedFifteenAtATime() throws Exception {
        // Seventeen rows guarantee more than one page of fifteen.
        for (int i = 0; i < 17; i++) {
            Dto prospect = Dto.of("crm_prospect_company");
            prospect.put("id", "prospect-" + i);
            prospect.put("name", "Company " + i);
            prospect.put("country", "IT");
            prospect.put("website", "c" + i + ".example");
            AppContext.persistenceManager().insert(prospect);
        }
        // The total counts every prospect in the table, not only these seventeen, so the
        // second-page expectation is derived from it.
        int total = AppContext.persistenceManager().query("select id from crm_prospect_company").size();
        assertEquals(404, get(WEB + "/r/prospects").statusCode());
        String first = get(WEB + "/r/prospects", "Cookie", cookie).body();
        // Each prospect row renders as an anchor with a title attribute, so counting those gives
        // the rows on the page.
        assertEquals(15, all("<td><a href=\"\" title=\"([^\"]*)\">", first).size());
        // Pages are numbered from zero: the first page links to page=1.
        assertTrue(first.contains("/r/prospects?page=1"));
        String second = get(WEB + "/r/prospects?page=1", "Cookie", cookie).body();
        // E.g. with 17 prospects the second page shows 2 rows; with 40 it shows a full 15.
        assertEquals(Math.min(15, total - 15), all("<td><a href=\"\" title=\"([^\"]*)\">", second).size());
        assertTrue(second.contains("tot results: " + total));
    }

    @Test
    void aSurveyIsCreatedAnsweredAndReported() throws Exception {
        String name = "survey-" + UUID.randomUUID().toString().substring(0, 8);
        String idSurvey = new JSONObject(api("/survey/create", new JSONObject().put("name", name).put("description", "Feedback")).body()).getString("id_survey");
        // Creating a survey whose name is already taken answers 401.
        assertEquals(401, api("/survey/create", new JSONObject().put("name", name)).statusCode());
        // Question 2 is added before question 1, so the form order checked below proves sorting by
        // questionN rather than by insertion.
        String second = new JSONObject(api("/survey/question", new JSONObject().put("idsurvey", idSurvey).put("questionN", "2").put("content", "Comments?")).body()).getString("id_survey_question");
        String first = new JSONObject(api("/survey/question", new JSONObject().put("idsurvey", idSurvey).put("questionN", "1").put("content", "How was it?")).body()).getString("id_survey_question");
        // A question without content is refused with a body that names the null field.
        assertTrue(api("/survey/question", new JSONObject().put("idsurvey", idSurvey).put("questionN", "3")).body().contains("content:null"));
        api("/survey/option", new JSONObject().put("idsurvey", idSurvey).put("idquestion", first).put("option_key", "a").put("option_value", "Good"));
        api("/survey/option", new JSONObject().put("idsurvey", idSurvey).put("idquestion", first).put("option_key", "b").put("option_value", "Bad"));
        assertTrue(api("/survey/option", new JSONObject().put("idsurvey", idSurvey).put("idquestion", first).put("option_key", "c")).body().contains("option_value:null"));

        // A survey whose name holds an apostrophe is stored directly, so the page lookup by name
        // is tested with a quote in the path.
        Dto quoted = Dto.of("crm_survey");
        quoted.put("id", UUID.randomUUID().toString());
        quoted.put("name", name + "'s");
        quoted.put("description", "Quoted");
        AppContext.persistenceManager().insert(quoted);
        assertTrue(get(WEB + "/r/survey/" + name + "'s").body().contains("<h1>Quoted</h1>"));

        String form = get(WEB + "/r/survey/" + name).body();
        assertTrue(form.indexOf("How was it?") < form.indexOf("Comments?"));
        // Question 2 has no options and renders as a text input whose id is the question id;
        // question 1 renders one radio per option, named by its question id.
        assertTrue(form.contains("type=\"text\" id=\"" + second + "\""));
        List<String> options = all("type=\"radio\" id=\"([^\"]*)\" name=\"" + first + "\"", form);
        assertEquals(2, options.size());
        // The form carries a hidden id_correlation, which the submit stores as an oc_tag code, as
        // checked below.
        String correlation = all("name=\"id_correlation\" value=\"([^\"]*)\"", form).get(0);

        // The count is taken before submitting, so get(mails) below reads the first report mailed
        // afterwards.
        int mails = mailsTo("surveys@mailbox.example").size();
        Map<String, String> answers = new HashMap<>();
        answers.put("id_survey", idSurvey);
        answers.put("id_correlation", correlation);
        // A radio answer is the id of the chosen option; the first one is option a, Good.
        answers.put(first, options.get(0));
        answers.put(second, "Nice site, thanks!");
        assertTrue(postForm(WEB + "/r/survey/submit", answers).body().contains("Thank you for your answer"));

        String report = mailsTo("surveys@mailbox.example").get(mails);
        assertTrue(report.contains("Survey type: [" + name + "]") && report.contains("Good") && report.contains("Nice site, thanks!"), report);
        // The correlation code leads through oc_tag.id_content to the oc_content row that holds
        // the answers in Base64; the MIME decoder tolerates line breaks in it.
        String stored = AppContext.persistenceManager().query("select id_content from oc_tag where code=?", List.of(correlation)).get(0).get("id_content");
        String content = AppContext.persistenceManager().query("select content from oc_content where id=?", List.of(stored)).get(0).get("content");
        assertTrue(new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8).contains("Nice site, thanks!"));
        answers.put("id_correlation", "794e3834-d768-40b1-87cd-0f27c377efa8");
        postForm(WEB + "/r/survey/submit", answers);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured with auto-flush and restored in finally, so a failing
        // SurveyService.main does not leave System.out redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            SurveyService.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed report lists each answer as question:answer.
        assertTrue(printed.toString().contains("Comments?:Nice site, thanks!") && printed.toString().contains("How was it?:Good"), printed.toString());
    }

    @Test
    void theWeeklyLetterIsMailedToTheSubscribersAndTheEditor() throws Exception {
        String subscriber = UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        // Subscribing adds the random address to the list the letter is mailed to.
        postForm(WEB + "/newsletter/subscribe", Map.of("firstname", "Bo", "lastname", "Ray", "confirmemail", subscriber, "password", "password1"));
        String code = "w-" + UUID.randomUUID().toString().substring(0, 8);
        // The letter body is Markdown, sent Base64-encoded under tag weekly; its title becomes the
        // mail subject.
        api("/content", new JSONObject().put("tag", "weekly").put("code", code).put("title", "Letter " + code).put("domain", "kevwe.com")
                .put("content", Base64.getEncoder().encodeToString("# This week\n\n**news**".getBytes(StandardCharsets.UTF_8))));

        assertEquals(404, get(WEB + "/admin/zm/" + code).statusCode());
        // With the cookie the send runs and the page reports SENT followed by the code.
        assertTrue(get(WEB + "/admin/zm/" + code, "Cookie", cookie).body().contains("SENT:" + code));
        List<String> received = mailsTo(subscriber);
        // Takes the latest mail to the subscriber; the list size is kept to check the resend
        // below.
        String letter = received.get(received.size() - 1);
        // The Markdown must arrive rendered (**news** as strong) inside a full HTML page with the
        // weekly header.
        assertTrue(letter.contains("Subject: Letter " + code) && letter.contains("<h1>kevwe weekly</h1>")
                && letter.contains("<strong>news</strong>") && letter.contains("</html>"), letter);
        assertTrue(mailsTo("editor@mail.example").stream().anyMatch(m -> m.contains("Subject: Letter " + code)));

        // The API action sends the same letter again, so exactly one more mail reaches the
        // subscriber.
        assertEquals(200, get(API + "/action/newsletter/" + code, "x-ssl-client-cn", CN).statusCode());
        assertEquals(received.size() + 1, mailsTo(subscriber).size());
    }
}
