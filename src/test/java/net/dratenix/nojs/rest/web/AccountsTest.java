/*
 * Runs end-to-end tests of the web account flows on the started program. They cover registration
 * with mailed activation, login and logout with the session cookie, password rescue through a
 * mailed link, newsletter subscription, database maintenance and the contact form. Mails are read
 * back from the outbox with mailsTo, and links in them are pulled out with a pattern. Most tests
 * register a fresh random address, so that address's mail count starts at zero. The contact test
 * counts the mails already in place first.
 */
package net.dratenix.nojs.rest.web;

import static net.dratenix.nojs.RunningProgram.WEB;
import static net.dratenix.nojs.RunningProgram.get;
import static net.dratenix.nojs.RunningProgram.mailsTo;
import static net.dratenix.nojs.RunningProgram.postForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountsTest {

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.started();
    }

    private static String link(String mail, String path) {
        // Captures the run of lowercase hex digits and dashes after path and a slash, as in
        // /provision/activate/ab-12 giving ab-12, and fails the test if none is found.
        Matcher m = Pattern.compile(path + "/([0-9a-f-]+)").matcher(mail);
        assertTrue(m.find(), mail);
        return m.group(1);
    }

    private static String newEmail() {
        // Eight UUID characters give every call a new address, so users and mails from earlier
        // runs never match it.
        return UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    private static Map<String, String> registration(String email, String password) {
        return Map.of("firstname", "Ann", "lastname", "Lee", "confirmemail", email, "password", password);
    }

    private static HttpResponse<String> login(String user, String password) throws Exception {
        return postForm(WEB + "/access/login", Map.of("username", user, "password", password, "role", "role-self-provisioning"));
    }

    private static String registeredAndActivated(String email, String password) throws Exception {
        assertTrue(postForm(WEB + "/provision/user", registration(email, password)).body().contains("User Created, check your email"));
        List<String> mails = mailsTo(email);
        // Exactly one mail is expected for a new address, and it must hold the activation link.
        assertEquals(1, mails.size());
        assertTrue(get(WEB + "/provision/activate/" + link(mails.get(0), "/provision/activate")).body().contains("Account Activated"));
        return email;
    }

    @Test
    void anUnknownActivationLinkShowsTheHomePage() throws Exception {
        HttpResponse<String> unknown = get(WEB + "/provision/activate/" + UUID.randomUUID());
        // An unknown activation id answers 404 but still renders the home page, recognised by its
        // title.
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("<title>nojs</title>"));
    }

    @Test
    void aRegisteredUserActivatesLogsInAndOut() throws Exception {
        String email = registeredAndActivated(newEmail(), "password1");

        HttpResponse<String> login = login(email, "password1");
        assertEquals(303, login.statusCode());
        assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/dashboard"));
        // Only the name=value part before the first semicolon is kept, to be sent back as a Cookie
        // header.
        String first = login.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        assertTrue(first.startsWith("session-cookie="), first);
        // Logging in while already holding a session follows the to parameter and must issue a
        // different session cookie.
        HttpResponse<String> again = postForm(WEB + "/access/login?to=/about",
                Map.of("username", email, "password", "password1", "role", "role-self-provisioning"), "Cookie", first);
        assertTrue(again.statusCode() == 303 && again.headers().firstValue("Location").orElse("").endsWith("/about"));
        String cookie = again.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        assertTrue(cookie.startsWith("session-cookie=") && !cookie.equals(first), cookie);
        HttpResponse<String> failed = login(email, "password2");
        assertTrue(failed.body().contains("Login Failed"));
        // A failed login clears the session cookie by sending it with Max-Age=0.
        assertTrue(failed.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("session-cookie=") && c.contains("Max-Age=0")));

        assertTrue(get(WEB + "/access/logout", "Cookie", cookie).body().contains("Logout successful"));
        // After logout the cookie names no session, so a second logout answers 404.
        assertEquals(404, get(WEB + "/access/logout", "Cookie", cookie).statusCode());
        assertEquals(303, login("jane.doe", "<FIRST_USER_PASSWORD>").statusCode());
    }

    @Test
    void registrationRejectsBotsAndBadInput() throws Exception {
        String bot = newEmail();
        Map<String, String> trap = new java.util.HashMap<>(registration(bot, "password1"));
        // A filled newemail field marks the post as a bot; the reply still claims success, but no
        // user row is stored for the address.
        trap.put("newemail", "bot@mail.example");
        assertTrue(postForm(WEB + "/provision/user", trap).body().contains("User Created"));
        assertTrue(AppContext.persistenceManager().query("select id from shp_user where email=?", List.of(bot)).isEmpty());

        String shortPassword = newEmail();
        // A short password and an empty address each get the FAILED page, and the rejected address
        // receives no mail.
        assertTrue(postForm(WEB + "/provision/user", registration(shortPassword, "short")).body().contains("<b>FAILED</b>"));
        assertTrue(postForm(WEB + "/provision/user", registration("", "password1")).body().contains("<b>FAILED</b>"));
        assertTrue(mailsTo(shortPassword).isEmpty());
    }

    @Test
    void aForgottenPasswordIsChangedThroughTheMailedLink() throws Exception {
        String email = registeredAndActivated(newEmail(), "password1");
        assertTrue(get(WEB + "/password/reset").body().contains("action=\"/password/change\""));
        get(WEB + "/password/change?email=" + email);
        String challenge = link(mailsTo(email).get(1), "/password/rescue");
        assertTrue(get(WEB + "/password/rescue/" + challenge).body().contains("type=\"password\""));

        // A password that is too short answers 400 with the error block, and the same challenge
        // still accepts the next try.
        HttpResponse<String> tooShort = postForm(WEB + "/password/rescue/" + challenge, Map.of("password", "short"));
        assertEquals(400, tooShort.statusCode());
        assertTrue(tooShort.body().contains("<div class=\"errormessage\">"), tooShort.body());
        assertTrue(tooShort.body().contains("Bad Password"));
        assertTrue(postForm(WEB + "/password/rescue/" + challenge, Map.of("password", "password2")).body().contains("Change Successful"));
        assertEquals(303, login(email, "password2").statusCode());
        assertTrue(login(email, "password1").body().contains("Login Failed"));
    }

    @Test
    void aNewsletterSubscriptionCreatesAMailingListAccount() throws Exception {
        assertTrue(get(WEB + "/newsletter/").body().contains("action=\"/newsletter/subscribe\""));
        String email = newEmail();
        assertTrue(postForm(WEB + "/newsletter/subscribe", registration(email, "password1")).body().contains("Check your email"));
        assertTrue(mailsTo(email).get(0).contains("/provision/activate/"));
        // The user's account must carry the mailing-list role, found by name and then matched
        // through shp_account.
        String idUser = AppContext.persistenceManager().query("select id from shp_user where email=?", List.of(email)).get(0).get("id");
        String idRole = AppContext.persistenceManager().query("select id from shp_role where name=?", List.of("role-mailing-list")).get(0).get("id");
        assertEquals(idRole, AppContext.persistenceManager().query("select id_role from shp_account where id_user=?", List.of(idUser)).get(0).get("id_role"));

        // A form with only a first name answers 400.
        assertEquals(400, postForm(WEB + "/newsletter/subscribe", Map.of("firstname", "Bo")).statusCode());
    }

    @Test
    void dbMaintenancePurgesTheUserItNames() throws Exception {
        // This fixed address is the user the maintenance job purges, and the reply is not checked,
        // only the one user and account row it creates.
        postForm(WEB + "/provision/user", registration("jdoe@mail.example", "password1"));
        String idUser = AppContext.persistenceManager().query("select id from shp_user where nickname=?", List.of("jdoe@mail.example")).get(0).get("id");
        assertEquals(1, AppContext.persistenceManager().query("select id from shp_account where id_user=?", List.of(idUser)).size());

        // The maintenance job runs inside this JVM through its main method, after which the user
        // row and its account row must both be gone.
        net.dratenix.nojs.maintenance.db.DbMaintenance.main(new String[0]);
        assertTrue(AppContext.persistenceManager().query("select id from shp_user where nickname=?", List.of("jdoe@mail.example")).isEmpty());
        assertTrue(AppContext.persistenceManager().query("select id from shp_account where id_user=?", List.of(idUser)).isEmpty());
    }

    @Test
    void theContactFormMailsTheEscapedMessage() throws Exception {
        // Counting first makes the check hold with mails from earlier runs, and the new mail lands
        // at index before.
        int before = mailsTo("contact@site.example").size();
        Map<String, String> form = Map.of("firstname", "Al", "lastname", "Ray", "confirmemail", "al@mail.example",
                "reason", "question", "message", "<script>x</script>");
        assertTrue(postForm(WEB + "/contact", form).body().contains("Message Sent"));
        List<String> mails = mailsTo("contact@site.example");
        assertEquals(before + 1, mails.size());
        // The script tags in the message must arrive HTML-escaped in the mail.
        assertTrue(mails.get(before).contains("&lt;script&gt;x&lt;/script&gt;"));

        Map<String, String> empty = new java.util.HashMap<>(form);
        empty.put("message", "");
        // An empty message must send nothing, so the count stays at before plus one.
        postForm(WEB + "/contact", empty);
        assertEquals(before + 1, mailsTo("contact@site.example").size());
    }
}
