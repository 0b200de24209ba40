/*
 * Handles self-service sign-up and account activation, answering with HTML pages built by
 * ResponseHelper. A sign-up that fills the newemail field gets a success-looking page, but no
 * account is made. Otherwise the form's names, email and password must all pass
 * UserValidationHelper before ProvisioningService creates the user, with the email reused as the
 * username. Activation passes the challenge from the URL to the same service. Any text taken from
 * the request or from an exception is HTML-escaped before it is shown.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.selfprovisioning.UserValidationHelper;
import net.dratenix.shape.iam.ProvisioningService;

@Path("/provision")
public class SelfProvisioningController {

    /**
     * One shared service instance, held in a static field, serves both endpoints.
     */
    private static ProvisioningService provisioningService = ProvisioningService.INSTANCE;

    @POST
    @Path("/user")
    @Produces(MediaType.TEXT_HTML)
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response postCheck(@Context HttpServletRequest request,
                              @Context HttpServletResponse response) {

        final String hostname = request.getHeader("host");

        try {

            // Any non-empty value here is treated as an automated submission: the caller sees
            // success, and the rest of the form is never read.
            String honeypot = request.getParameter("newemail");

            if (null != honeypot && !honeypot.isEmpty()) {
                System.out.printf("Honeypot catch: [%s]\n", honeypot);
                return ResponseHelper.fakeSuccess(hostname);
            }

            String firstName = request.getParameter("firstname");
            String lastName = request.getParameter("lastname");
            String email = request.getParameter("confirmemail");
            // The login name is the email address itself, so the same value is passed twice to
            // provisionUser.
            String userName = email; // username is email
            String password = request.getParameter("password");

            // The && chain stops at the first failing check; if any check returns false, control
            // skips the try body's remaining lines and reaches the generic failure page below.
            if (UserValidationHelper.validateEmail(email) &&
                    UserValidationHelper.validateFirstName(firstName) &&
                    UserValidationHelper.validateSurname(lastName) &&
                    UserValidationHelper.validatePassword(password)) {
                provisioningService.provisionUser(hostname, email, firstName, lastName, userName, password);
                return ResponseHelper.simple(hostname, "User Created, check your email to activate");
            }

        } catch (Exception e) {
            // An exception message may contain request data, so it is escaped; a null message
            // stays null, since escapeHtml returns null.
            return ResponseHelper.errorPageNotFound(hostname, escapeHtml(e.getMessage()));
        }

        // Reached only when at least one validator rejected its field; the page lists every rule,
        // because it does not say which one failed.
        final String failMessage = "<div class=\"profile\">\n" +
                "Operation has <b>FAILED</b><br/>\n<br/>\n" +
                "Make sure:\n" +
                "<ul>\n" +
                "\t<li>You provided all the not-empty fields</li>\n" +
                "\t<li>Your password is a robust one</li>\n" +
                "\t<li>You provided a valid email</li>\n" +
                "\t<li>You provided a password at least 8 chars long</li>\n" +
                "</ul>\n" +
                "</div>\n";

        return ResponseHelper.simple(hostname, failMessage);
    }

    @GET
    @Path("/activate/{challenge}")
    @Produces(MediaType.TEXT_HTML)
    public Response activateAccount(@Context HttpServletRequest request,
                                    @Context HttpServletResponse response,
                                    @PathParam("challenge") String challenge) {

        final String hostname = request.getHeader("host");
        try {
            provisioningService.activateAccount(challenge);
            return ResponseHelper.simple(hostname, "Account Activated");
        } catch (Exception e) {
            // The challenge comes straight from the URL path, so it is escaped before being echoed
            // in the error page.
            final String shownChallenge = escapeHtml(challenge);
            return ResponseHelper.errorBackToIndex(hostname, shownChallenge, 404);
        }
    }

    /**
     * The & is replaced first on purpose. For example, "<a&b>" becomes "&lt;a&amp;b&gt;", while
     * replacing & last would turn the "&lt;" just written into "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
