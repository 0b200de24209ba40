/*
 * Admin-only trigger that sends out a mailing list post identified by a path code, then echoes the
 * code back. The request's account from WebAuth gates the call, and the work goes to the
 * MailingListPostManager singleton. ResponseHelper builds the pages from the Host header.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.maintenance.db.MailingListPostManager;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.WebAuth;

import org.apache.commons.lang3.StringEscapeUtils;

@Path("/admin")
public class AdminWebController {

  private final Telemetry telemetry = Telemetry.INSTANCE;

  @Deprecated
  @GET
  @Path("/zm/{code}")
  @Produces(MediaType.TEXT_HTML)
  public Response sendOutMailingList(@Context HttpServletRequest request, @Context HttpServletResponse response,
      @PathParam("code") String code) {
    try {
      String hostname = request.getHeader("host");
      // A request with no account gets the 404 home page, the same as an unknown path, rather than
      // an authorization error.
      if (null == WebAuth.account(request)) return ResponseHelper.errorPageNotFound(hostname, "Not Authorized");

      MailingListPostManager.INSTANCE.sendOutMailingList(code);

      // The code is HTML-escaped before being echoed into the page, and this line is reached only
      // if sending did not throw.
      return ResponseHelper.raw(hostname, "SENT:" + StringEscapeUtils.escapeHtml4(code));
    } catch (Exception e) {
      // Any exception, including one from sending, gives the 404 home page, and the error itself
      // is not recorded here.
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

}
