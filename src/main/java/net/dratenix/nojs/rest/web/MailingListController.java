/*
 * Serves the newsletter sign-up page and processes its form. The GET handler renders the page for
 * the requesting host and records a telemetry event in a finally block, so the event fires even
 * when rendering fails. The POST handler drops bot submissions through a honeypot field and
 * validates the remaining fields. It then asks ProvisioningService to create a mailing-list
 * account keyed by the email address.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.pages.PageBuilder;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.selfprovisioning.UserValidationHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.ProvisioningService;

@Path("/newsletter")
public class MailingListController {

    private final Telemetry telemetry = Telemetry.INSTANCE;

    private static ProvisioningService provisioningService = ProvisioningService.INSTANCE;

    @GET
    @Path("/")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response registerMailingList(@Context HttpServletRequest request, @Context HttpServletResponse response){
        try{
            String hostname = request.getHeader("host");
            return ResponseHelper.simple(hostname, PageBuilder.of(hostname).mailingListRegister());
        }catch(Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }finally {
            telemetry.event("ml:register");
        }
    }


    @POST
    @Path("/subscribe")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response postCheck(@Context HttpServletRequest request, @Context HttpServletResponse response){

        String hostname = request.getHeader("host");

        try {

            // newemail is a honeypot field: any non-empty value gets a fake success page, and
            // nothing is provisioned.
            String honeypot = request.getParameter("newemail");
            if(null != honeypot && !honeypot.isEmpty()){
               System.out.printf("Honeypot catch: [%s]\n", honeypot);
               return ResponseHelper.fakeSuccess(hostname);
            }

            String firstName = request.getParameter("firstname");
            String lastName = request.getParameter("lastname");
            String email = request.getParameter("confirmemail");
            // The confirmed email doubles as the account user name.
            String userName = email;
            String password = request.getParameter("password");

            // All four checks must pass; a single failure returns a 400 page before any
            // provisioning.
            if(!UserValidationHelper.validateEmail(email) ||
               !UserValidationHelper.validateFirstName(firstName) ||
                !UserValidationHelper.validateSurname(lastName) ||
                !UserValidationHelper.validatePassword(password)){
                return ResponseHelper.errorPage(hostname, "Some info is missing or malformed", 400);
            }

            provisioningService.provisionMailingListAccount(hostname,
                    email, firstName, lastName, userName, password);

            return ResponseHelper.simple(hostname, "Request OK. Check your email to confirm.");

        } catch (Exception e) {
            // Exceptions from the helpers or from provisioning are reported as a not-found page
            // carrying the exception message.
            return ResponseHelper.errorPageNotFound(hostname, e.getMessage());
        }    }


 }
