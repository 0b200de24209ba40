/*
 * Gives signed-in users of a host access to its file gallery: a paged list of links, inline
 * viewing, attachment download, an upload form and the multipart upload target. Files are named in
 * the URL by a stored key, resolved through GalleryService to their original name within the
 * host's domain, and read from GalleryService.GALLERY_PATH. Listing goes through GalleryPager with
 * the account, domain and page, and uploads go to GalleryService with the account id. Failures on
 * every endpoint are logged under the gallery:upload:error prefix and answered with the 404 home
 * page.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.services.gallery.GalleryPager;
import net.dratenix.nojs.services.gallery.GalleryService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.middleware.WebAuth;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("/r/gallery")


public class GalleryController {

  /**
   * Shared singleton service that every endpoint here uses for name lookup, type guessing and
   * storing uploads.
   */
  public final static GalleryService galleryService = GalleryService.INSTANCE;

  private final Telemetry telemetry = Telemetry.INSTANCE;

  /**
   * Retrieve the actual file as an attachment
   */
  @GET
  @Path("/download/{fileName}")
  public Response downloadFile(@Context HttpServletRequest request, @PathParam("fileName") String fileName) {
    // The account check comes first, then the empty-name check, then the domain lookup, so a
    // signed-out user gets 404 before any file is touched.
    try {
      String hostname = request.getHeader("host");
      Account account = WebAuth.account(request);
      if (null == account) return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

      if (fileName == null || fileName.isEmpty()) {
        return Response.status(Response.Status.BAD_REQUEST).build();
      }
      // The lookup is scoped to the domain of the Host header. A key not known in that domain
      // gives the File Not Available page with status 200 instead of a file.
      String originalFileName = galleryService.retrieveFileName(fileName, Domain.of(hostname).id);
      if (null == originalFileName) {
        return ResponseHelper.simple(hostname, "File Not Available");
      }

      File file = new File(GalleryService.GALLERY_PATH + "/" + fileName);
      // A File entity makes JAX-RS stream the file contents as the body. The header below names
      // the download after the original name, for example photo.jpg.
      Response.ResponseBuilder response = Response.ok(file);
      response.header("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");

      return response.build();
    } catch (Exception e) {
      telemetry.event("gallery:upload:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

  /**
   * Lists gallery entries as HTML links, one for each record returned for the requested page.
   */
  @GET
  @Path("/")
  public Response listFiles(@Context HttpServletRequest request, @QueryParam("page") Integer page) {
    try {
      String hostname = request.getHeader("host");
      Account account = WebAuth.account(request);
      if (null == account) return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

      System.out.println("before paging");
      // page comes straight from the query string and is null when absent, and the pager decides
      // what that means.
      List<IDto> pages = GalleryPager.INSTANCE.getGalleryPage(account, Domain.of(hostname), page);
      System.out.println("after paging");
      StringBuilder s = new StringBuilder();
      for (IDto p : pages) {
        System.out.println("page -");
        // Each link targets /r/gallery/<filehash>, which viewFile serves. Both hash and name are
        // escaped, and a missing field prints as the text null through String.valueOf.
        s.append("\n<a href=\"/r/gallery/" + escapeHtml(String.valueOf(p.get("filehash"))) + "\">"
            + escapeHtml(String.valueOf(p.get("filename"))) + "</a><br/>");
      }

      // An empty result still gives a 200 page, just with an empty body.
      return ResponseHelper.simple(hostname, s.toString());

    } catch (Exception e) {
      telemetry.event("gallery:upload:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }

  }

  private static String escapeHtml(String text) {
    // Uses the same five-character escaping as ContactController. It would throw on null, which
    // String.valueOf above prevents.
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Serves the file inline with a content type guessed from its original name, or as a download
   * when no type is guessed
   */

  @GET
  @Path("/{fileName}")
  public Response viewFile(@Context HttpServletRequest request, @PathParam("fileName") String fileName) {
    // Uses the same access and lookup checks as downloadFile, so keys unknown to the host's domain
    // never reach the file read.
    try {
      String hostname = request.getHeader("host");
      Account account = WebAuth.account(request);
      if (null == account) return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

      if (fileName == null || fileName.isEmpty()) {
        return Response.status(Response.Status.BAD_REQUEST).build();
      }
      String originalFileName = galleryService.retrieveFileName(fileName, Domain.of(hostname).id);
      if (null == originalFileName) {
        return ResponseHelper.simple(hostname, "File Not Available");
      }

      File file = new File(GalleryService.GALLERY_PATH + "/" + fileName);
      // The type is guessed from the original name, not the stored key, and the result is used as
      // the Content-Type directly.
      String fileType = galleryService.guessFileType(originalFileName);
      Response.ResponseBuilder response = Response.ok(file);
      response.header("Content-Type", fileType);
      if ("*".equals(fileType)) {
        // a type not known to be shown safely, such as markup, is only downloaded
        response.header("Content-Disposition", "attachment");
      }

      return response.build();
    } catch (Exception e) {
      telemetry.event("gallery:upload:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

  /**
   * API to show the upload page
   */
  @GET
  @Path("/upload")
  public Response uploadForm(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // JAX-RS matches the literal /upload path ahead of the /{fileName} template, so this GET
    // arrives here rather than at viewFile.
    try {
      String hostname = request.getHeader("host");
      Account account = WebAuth.account(request);
      if (null == account) return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");
      // The form posts multipart data to /r/gallery/upload with the file field named uploadedFile,
      // which is the key uploadFile reads.
      String uploadForm = "<form id=\"upload\" action=\"/r/gallery/upload\" enctype=\"multipart/form-data\" method=\"post\">\n" +
          "\t<label for=\"uploadedFile\">File:</label>\n" +
          "\t<input type=\"file\" id=\"uploadedFile\" name=\"uploadedFile\"></input>\n" +
          "\t\t<br/> <br/>\n" +
          "\t<button type=\"submit\" form=\"upload\" value=\"Submit\">Upload</button>\n" +
          "</form>\n";
      return ResponseHelper.simple(hostname, uploadForm);
    } catch (Exception e) {
      telemetry.event("gallery:upload:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

  /**
   * API to upload a file
   */
  @POST
  @Path("/upload")
  @Consumes("multipart/form-data")
  public Response uploadFile(@Context HttpServletRequest request, @Context HttpServletResponse response,
      MultipartFormDataInput input) {
    try {
      String hostname = request.getHeader("host");
      // With no signed-in user, account is null, so account.id below throws and the catch answers
      // with the 404 home page.
      Account account = WebAuth.account(request);

      Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

      // Only the parts under the uploadedFile field are passed on, and other form fields are left
      // aside.
      List<InputPart> inputParts = uploadForm.get("uploadedFile");

      galleryService.uploadData(hostname, account.id, inputParts);
      // Success is a plain text 200 rather than an HTML page.
      return Response.status(200).entity("File Uploaded.").build();
    } catch (Exception e) {
      telemetry.event("gallery:upload:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

}
