/*
 * Serves GET /static/{path} from Setup.webappDir. The path is resolved against the absolute,
 * normalized base and normalized again. Anything that lands outside the base or is not a regular
 * file gets a 404.
 */
package net.dratenix.nojs.rest.web;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.dratenix.nojs.AppContext;

/**
 * Serves the files of Setup.webappDir under /static/.
 */
@Path("/static")
public class StaticController {

    @GET
    @Path("/{path: .+}")
    public Response getFile(@PathParam("path") String path) throws IOException {
        java.nio.file.Path base = Paths.get(AppContext.getSetup().webappDir).toAbsolutePath().normalize();
        // normalize folds .. segments, so css/../../x ends above base and fails the startsWith
        // check.
        java.nio.file.Path file = base.resolve(path).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // CSS gets its type directly; other files use Files.probeContentType, which may return
        // null.
        String type = file.toString().endsWith(".css") ? "text/css" : Files.probeContentType(file);
        return Response.ok(file.toFile(), type).build();
    }
}
