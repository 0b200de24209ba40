/*
 * Serves the /content REST resource: it creates content from a JSON map, fetches or deletes one
 * item by code, and lists items for a tag. Handlers resolve the caller's account id through
 * ApiAuth and take the Host header as the domain. They delegate storage to the reader or writer
 * service singletons and record a telemetry event for the action. The listing endpoint is
 * throttled by one TimedSemaphore shared by all requests, which grants 100 permits per one-second
 * period; callers beyond that block until the next period starts.
 */
package net.dratenix.nojs.rest.api;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dratenix.nojs.services.joc.DataReaderService;
import net.dratenix.nojs.services.joc.DataWriterService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;
import net.dratenix.shape.iam.middleware.ApiAuth;

import org.apache.commons.lang3.concurrent.TimedSemaphore;
import org.apache.log4j.Logger;

@Path("/content")
@Tag(name = "content", description = "Some Description for content")
public class ContentController {
    private static Logger log = Logger.getLogger("ContentController");

    private static DataReaderService readerService = DataReaderService.INSTANCE;
    private static DataWriterService writerService = DataWriterService.INSTANCE;
    private static final Telemetry telemetry = Telemetry.INSTANCE;
    /**
     * Static, so the 100-per-second budget is shared by every listing request in the process
     * rather than counted per caller.
     */
    private static final TimedSemaphore semaphoreMax100CallsPerSecond = new TimedSemaphore(1L, TimeUnit.SECONDS, 100);

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createItemInJSON(@Context HttpServletRequest request,
                                               @Context HttpServletResponse response,
                                               Hashtable<String,String> item) throws IOException {

        /* ----------------------authz.block -----------------------------*/
        String idAccount = ApiAuth.accountId(request);
        // Only an identified account may write, and the string the writer service returns becomes
        // the 201 response body.
        if (null != idAccount) {
            String result = writerService.writeContent(item,idAccount);
            telemetry.event("content:post",idAccount);
            return Response.status(201).entity(result).build();
        }

        // Without an account id the handler answers 403 with a code/description map and records
        // the error event with a null account.
        HashMap<String, String> errorResponse = new HashMap<String,String>();
        errorResponse.put("code","0001");
        errorResponse.put("description","permission error");

        telemetry.event("content:post:error",idAccount);
        return Response.status(403).entity(errorResponse).build();
    }

    /**
     * Resolves each role name to an id and checks the request's "current-account" attribute
     * against them. A role mismatch throws IllegalAccessError directly; being an Error, it passes
     * the catch untouched. A missing attribute or failed lookup raises an Exception, which is
     * rewrapped as IllegalAccessError with the same message.
     */
    private void authz(HttpServletRequest request, String[] roles) {

        try {
            Account account = (Account) request.getAttribute("current-account");
            List rolesId = new ArrayList();
            for (String role : roles)
                rolesId.add( LoginService.INSTANCE.resolveRoleId(role));

            if (!rolesId.contains(account.idRole)) {
                throw new IllegalAccessError("Role not allowed");
            }

        } catch (Exception e) {
            throw new IllegalAccessError(e.getMessage());
        }

    }

    @GET
    @Path("/{code}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContent(
            @PathParam("code") String code,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {

        // The Host header is passed as the domain, and the account id may be null here because no
        // guard precedes the read.
        String domain = request.getHeader("host");

        String idAccount = ApiAuth.accountId(request);

        IDto content = readerService.retrieveAnyContent(domain,code,idAccount);

        telemetry.event("content:get:" + code);
        // Only the DTO's map is serialised as the JSON body.
        return Response.status(200).entity(content.getMap()).build();
    }

    @DELETE
    @Path("/{code}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteContent(@PathParam("code") String code,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {
        // No account check happens before the writer call, and any exception it raises becomes a
        // 500 with the exception message as the body.
        try {
            String idAccount = ApiAuth.accountId(request);
            writerService.deleteContent(code, idAccount);
            telemetry.event("content:remove:" + code);
            return Response.status(200).entity(code + " removed").build();

        } catch ( Exception e ) {
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIndexList(@Context HttpServletRequest request,
        @Context HttpServletResponse response, @QueryParam("tag") String tag) {

        // manage concurrency

        try {
            // A blocked caller that is interrupted gets an IllegalStateException, so the request
            // fails instead of proceeding without a permit.
            semaphoreMax100CallsPerSecond.acquire();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e.getMessage());
        }

        String idAccount = ApiAuth.accountId(request);
        String domain = request.getHeader("host");

        Response r;

        if (null != idAccount) {

            // Without a tag query parameter the blog playlist is listed.
            if (null==tag)
                tag = "blog";
            Hashtable idContentCodePairs = readerService.getPlaylistSameDomain(domain, idAccount,tag);
            r = Response.status(200).entity(idContentCodePairs).build();
            telemetry.event("content:list", idAccount);

        } else {

            HashMap<String,String> errorResponse = new HashMap<String,String>();
            errorResponse.put("code","0001");
            errorResponse.put("description","permission error");

            r = Response.status(403).entity(errorResponse).build();
            telemetry.event("content:list:error", idAccount);
        }

        return r;
    }

}
