/*
 * Handles multipart POSTs to /file. It reads the caller's account id from the request, then for
 * each part of the form field uploadedFile it takes the file name from the part's
 * Content-Disposition header, reads the whole body into memory, writes it to Setup.uploadDir and
 * records a file:upload telemetry event. Any exception gives a 400 reply and a file:upload:error
 * event; files written before the failure stay on disk.
 */
package net.dratenix.nojs.rest.api;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.rest.helper.UploadFileHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.ApiAuth;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Stores uploaded files under Setup.uploadDir by their own name, where ResourcesEndpoint serves
 * them.
 */
@Path("/file")
@Tag(name = "file", description = "File upload")
public class FileController {

    private static final Telemetry telemetry = Telemetry.INSTANCE;

    @POST
    @Consumes("multipart/form-data")
    public Response uploadFile(@Context HttpServletRequest request, MultipartFormDataInput input) {
        try {
            String idAccount = ApiAuth.accountId(request);
            // A form with no uploadedFile field gives null here; the loop then throws and the
            // request ends in the 400 reply.
            List<InputPart> inputParts = input.getFormDataMap().get("uploadedFile");
            for (InputPart inputPart : inputParts) {
                // File.getName keeps only the last path element of the sent name, so ../x.png is
                // written as x.png inside uploadDir, and it replaces any file of the same name.
                String fileName = new File(UploadFileHelper.getFileName(inputPart.getHeaders())).getName();
                byte[] bytes = inputPart.getBody(InputStream.class, null).readAllBytes();
                UploadFileHelper.writeFile(bytes, AppContext.getSetup().uploadDir + "/" + fileName);
                telemetry.event("file:upload", idAccount);
            }
            return Response.status(200).entity("File Uploaded.").build();
        } catch (Exception e) {
            telemetry.event("file:upload:error");
            return Response.status(400).entity("Upload failed").build();
        }
    }
}
