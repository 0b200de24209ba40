/*
 * Serves the prospects table page to signed-in users, taking an optional page number from the
 * query string. CrmPage builds the table for the request's host and ResponseHelper wraps it.
 * Unauthenticated requests and failures both end at the 404 home page.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.pages.CrmPage;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.WebAuth;

@Path("/r/prospects")
public class CrmController {

  private final Telemetry telemetry = Telemetry.INSTANCE;

  @GET
  @Produces(MediaType.TEXT_HTML)
  public Response getProspectsTable(@Context HttpServletRequest request, @Context HttpServletResponse response,
      @QueryParam("page") Integer page) {
    try {
      String hostname = request.getHeader("host");
      if (null == WebAuth.account(request)) return ResponseHelper.errorPageNotFound(hostname, "Not Authorized");

      // A null query page is passed through to CrmPage as it is. If the table comes back null, raw
      // turns it into a 500 null entity page.
      return ResponseHelper.raw(hostname, CrmPage.of(hostname).getProspectsTable(page));
    } catch (Exception e) {
      // The message is appended with no separator, so a message of timeout becomes the event
      // prospect:list:errortimeout.
      telemetry.event("prospect:list:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

}
