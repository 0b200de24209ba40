/*
 * Runs the password reset flow in three steps. /password/reset serves a form that sends an email
 * address by GET to /password/change, which asks ProvisioningService to start a reset for that
 * host and email. The rescue routes take a challenge string in the path: the GET serves a form
 * that posts back to the same path, and the POST validates the new password and hands the
 * challenge and password to changePassword. Forms are written inline as HTML fragments wrapped by
 * ResponseHelper.simple, and failures answer with status 400.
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

@Path("/password")
public class PasswordController {

    private static ProvisioningService provisioningService = ProvisioningService.INSTANCE;

    @GET
    @Path("/reset")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response resetForm(@Context HttpServletRequest request,
                                       @Context HttpServletResponse response) {
        String hostname = request.getHeader("host");
        try {
            // The fragment opens by closing nav, div and header elements, so it forms well-nested
            // markup only when placed after content that opened them.
            String resetForm = "\t\t\t\t\t</nav></div></header><main><body>\n" +
                    "<div class=\"login-title\">\n" +
                    "<h1>Password Reset</h1>\n" +
                    "</div>\n" +
                    "<br/>\n" +
                    "\n" +
                    "<div class=\"about\">\n" +
                    "<form id=\"reset\" action=\"/password/change\" method=\"get\">\n" +
                    "\n" +
                    "\t\t<label  class=\"survey-question\" for=\"email\">Email:</label>\n" +
                    "\t\t<input type=\"email\" id=\"email\" name=\"email\"></input>\n" +
                    "\t\t<br/><br/>\n" +
                    "\n" +
                    "\t<button type=\"submit\" form=\"reset\" value=\"Submit\">Reset</button>\n" +
                    "</form>\n" +
                    "</div>\n";

            return ResponseHelper.simple(hostname, resetForm);


        }catch(Exception e) {
            // Building a constant string does not fail by itself, so this mostly catches
            // exceptions from the helper and reports them through errorBackToIndex with status
            // 400.
            return ResponseHelper.errorBackToIndex(hostname, e.getMessage(), 400);
        }
    }

    @GET
    @Path("/change")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response resetPassword(@Context HttpServletRequest request,
                                     @Context HttpServletResponse response) {
        String hostname = request.getHeader("host");
        try {

            // A missing email parameter reaches initiatePasswordReset as null; whatever that call
            // throws becomes a 400 response carrying the exception message.
            String email = request.getParameter("email");
            provisioningService.initiatePasswordReset(hostname, email);
            return ResponseHelper.simple(hostname, "Reset Request Received, Check your email");


        }catch(Exception e) {
            return ResponseHelper.errorBackToIndex(hostname, e.getMessage(), 400);
        }
    }

    @GET
    @Path("/rescue/{challenge}")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response rescuePasswordForm(@Context HttpServletRequest request,
                                  @Context HttpServletResponse response,
                                  @PathParam("challenge") String challenge
                                  ) {
        String hostname = request.getHeader("host");
        try {

            // The single %s in the form action is filled by String.format, so the form posts back
            // to the same rescue path; the template holds no other % sign that format would read
            // as a specifier.
            String rescueForm = "\t\t\t\t\t</nav></div></header><main><body>\n" +
                    "<div class=\"login-title\">\n" +
                    "<h1>New Password</h1>\n" +
                    "</div>\n" +
                    "<br/>\n" +
                    "\n" +
                    "<div class=\"about\">\n" +
                    "<form id=\"rescue\" action=\"/password/rescue/%s\" method=\"post\">\n" +
                    "\n" +
                    "\t\t<label  class=\"survey-question\" for=\"password\">Password:</label>\n" +
                    "\t\t<input type=\"password\" id=\"password\" name=\"password\"></input>\n" +
                    "\t\t<br/><br/>\n" +
                    "\n" +
                    "\t<button type=\"submit\" form=\"rescue\" value=\"Submit\">Register</button>\n" +
                    "</form>\n" +
                    "</div>\n";

            // Escaping keeps the challenge inside the action attribute: a challenge of x"><b is
            // written as x&quot;&gt;&lt;b.
            return ResponseHelper.simple(hostname, String.format(rescueForm, escapeHtml(challenge)));


        }catch(Exception e) {
            return ResponseHelper.errorBackToIndex(hostname, "Request Failed", 400);
        }
    }

    @POST
    @Path("/rescue/{challenge}")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response rescuePassword(@Context HttpServletRequest request,
                                   @Context HttpServletResponse response,
                                   @PathParam("challenge") String challenge) {
        String hostname = request.getHeader("host");
        try {

            String password = request.getParameter("password");

           // The same password rules used at mailing-list sign-up are checked before
           // changePassword is called.
           if(!UserValidationHelper.validatePassword(password)){
               return ResponseHelper.errorPage(hostname, "Bad Password", 400);
           }

           provisioningService.changePassword(challenge, password);

           return ResponseHelper.simple(hostname, "Change Successful");

        } catch (Exception e) {
            // Exceptions from changePassword are reported only as Request Failed with status 400,
            // without their message.
            return ResponseHelper.errorPage(hostname, "Request Failed", 400);
        }
    }

    // keeps user supplied text from being interpreted as markup
    private static String escapeHtml(String text) {
        // Null passes through as null, which String.format would print as the text null.
        if (null == text) {
            return null;
        }
        // & is replaced first so that the entities added by later replacements are not escaped
        // again: < becomes &lt;, not &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
