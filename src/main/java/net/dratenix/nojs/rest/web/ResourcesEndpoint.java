/*
 * Serves a file from the configured upload directory as a download. A name that is empty or could
 * leave that directory is answered with 400, and a name that is not an existing regular file is
 * answered with 404.
 */
package net.dratenix.nojs.rest.web;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.File;

import net.dratenix.nojs.AppContext;

@Path("/resource")
public class ResourcesEndpoint {


    @GET
    @Path("/{fileName}")
    @Produces("application/gzip")
    public Response getFileAsGzip(@PathParam("fileName") String fileName) {

        System.out.println("File requested is : " + fileName);

        // names that could leave the upload directory are rejected as well
        if (fileName == null || fileName.isEmpty()
                || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..")) {
            Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST);
            return response.build();
        }

        // The name holds no slash or backslash at this point, so the path always names a direct
        // child of the upload directory.
        File file = new File(AppContext.getSetup().uploadDir + "/" + fileName);
        // isFile is false both for a missing path and for a subdirectory, so both are answered
        // with 404.
        if (!file.isFile()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        Response.ResponseBuilder response = Response.ok(file);
        // The name can be put between the quotes as it is, because it passed the separator checks
        // above.
        response.header("Content-Disposition",
                "attachment; filename=\"" + fileName + "\"");
        return response.build();

    }

}
