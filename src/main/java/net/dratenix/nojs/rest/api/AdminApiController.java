/*
 * Exposes GET endpoints under /action that run administrative jobs: building daily analytics for a
 * day, sending the mailing list for a week, and re-indexing a fixed topic list for the blog and
 * weekly collections. Each handler first resolves the caller's account from the request through
 * ApiAuth and stops with a client error when none is found. It then calls a singleton service and
 * wraps the outcome in a JSON success message. Any exception from the auth lookup or the job is
 * caught and returned as a server error carrying the exception message.
 */
package net.dratenix.nojs.rest.api;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.job.index.KeywordManager;
import net.dratenix.nojs.maintenance.db.MailingListPostManager;
import net.dratenix.nojs.rest.helper.JsonResponseHelper;
import net.dratenix.nojs.telemetry.DailyAnalytics;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.ApiAuth;

@Path("/action")
@Tag(name = "action", description = "Administrative Actions")
public class AdminApiController {

    private final Telemetry telemetry = Telemetry.INSTANCE;

    /**
     * The day path segment goes to DailyAnalytics without parsing here and is echoed back in the
     * success message.
     */
    @GET
    @Path("/daily/{day}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response calculateDailyStats(@Context HttpServletRequest request,
                                      @Context HttpServletResponse response,
                                      @PathParam(value = "day") String day) {


        try {
            String idAccount = ApiAuth.accountId(request);
            // A null account id means no caller could be resolved, so the job is never started.
            if (null == idAccount) {
                return JsonResponseHelper.clientError("0002", "User Not Authorized");
            }
            DailyAnalytics.INSTANCE.createDailyStats(day);

            return JsonResponseHelper.success("Created daily stats for day:" + day);

        } catch (Exception e) {
            return JsonResponseHelper.serverError("0003", e.getMessage());
        }
    }

    /**
     * Uses the same guard and error handling as the daily stats endpoint, and the week segment is
     * handed to the mailing-list manager unchanged.
     */
    @GET
    @Path("/newsletter/{week}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendWeeklyEmail(@Context HttpServletRequest request,
                                    @Context HttpServletResponse response,
                                    @PathParam(value = "week") String week) {


        try {
            String idAccount = ApiAuth.accountId(request);
            if (null == idAccount) {
                return JsonResponseHelper.clientError("0002", "User Not Authorized");
            }
            MailingListPostManager.INSTANCE.sendOutMailingList(week);

            return JsonResponseHelper.success("Sent weekly message with week:" + week);

        } catch (Exception e) {
            return JsonResponseHelper.serverError("0003", e.getMessage());
        }
    }

    @GET
    @Path("/index/rebuild")
    @Produces(MediaType.APPLICATION_JSON)
    public Response rebuildIndexes(@Context HttpServletRequest request,
                                    @Context HttpServletResponse response) {

        try {
            String idAccount = ApiAuth.accountId(request);
            if (null == idAccount) {
                return JsonResponseHelper.clientError("0002", "User Not Authorized");
            }

            // This one topic list feeds both index rebuilds, so editing it changes what both the
            // blog and weekly indexes cover.
            final String [] topics = new String [] {
                    "linux",
                    "programming",
                    "java",
                    "arduino",
                    "python",
                    "cassandra",
                    "api",
                    "backend",
                    "certificate",
                    "x509",
                    "cryptography",
                    "security",
                    "vpn",
                    "privacy",
                    "gdpr",
                    "machine learning",
                    "distributed systems",
                    "golang",
                    "git"
            };

            // The blog index is built with the flag true and then the weekly one with false. If
            // the first call throws, the second never runs and the caller gets a server error.
            KeywordManager.INSTANCE.indexKeyword("blog", topics, true);
            KeywordManager.INSTANCE.indexKeyword("weekly", topics, false);

            return JsonResponseHelper.success("Reloaded indexes blog and weekly:");

        } catch (Exception e) {
            return JsonResponseHelper.serverError("0003", e.getMessage());
        }
    }

}
