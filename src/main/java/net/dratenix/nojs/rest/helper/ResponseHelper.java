/*
 * Builds HTML-page responses for the web controllers, mostly by putting the body or an error into
 * the host's cached index page and recording failures as telemetry events. Success paths return
 * status 200 with the page or the raw entity. A null entity or a thrown exception becomes a 500
 * page holding either null entity or the exception message. The not-found helpers render the home
 * page with 404, and several helpers return null when building the page throws.
 */
package net.dratenix.nojs.rest.helper;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.pages.CachedIndexPage;
import net.dratenix.nojs.pages.HomePage;
import net.dratenix.nojs.telemetry.Telemetry;

public class ResponseHelper {

  private final static Telemetry telemetry = Telemetry.INSTANCE;

  private ResponseHelper() {
  }

  /**
   * Commits a redirect on the servlet response directly instead of returning a JAX-RS response.
   */
  public static void redirect(HttpServletResponse response, String location) throws Exception {
    response.sendRedirect(location);
  }

  /**
   * Shows the same 200 page as a real signup, with the body text User Created.
   */
  public static Response fakeSuccess(String hostname) {
    return simple(hostname, "User Created");
  }

  /**
   * pageBody is placed into the host's index page. A null body gives a 500 page reading null
   * entity and the event entity:null. Any exception while rendering gives a 500 page carrying its
   * message, also logged as exception:<message>.
   */
  public static Response simple(String hostname, String pageBody) {
    try {
      if (null == pageBody) {
        telemetry.event("entity:null");
        return Response.status(500).entity(CachedIndexPage.of(hostname).content("null entity")).build();
      }
      return Response
          .status(200)
          .entity(CachedIndexPage.of(hostname).content(pageBody))
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
      return Response.status(500).entity(CachedIndexPage.of(hostname).content(e.getMessage())).build();
    }
  }

  /**
   * The entity goes out unchanged with 200, and only the null and exception cases fall back to the
   * index page.
   */
  public static Response raw(String hostname, Object entity) {
    try {
      if (null == entity) {
        telemetry.event("entity:null");
        return Response.status(500).entity(CachedIndexPage.of(hostname).content("null entity")).build();
      }
      return Response
          .status(200)
          .entity(entity)
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
      return Response.status(500).entity(CachedIndexPage.of(hostname).content(e.getMessage())).build();
    }
  }

  /**
   * Adds the caller's CSP value and CORS headers that allow any origin, the four listed methods
   * and the Content-Type header. The error pages carry none of these headers.
   */
  public static Response rawWithHeaderCSPAndCORS(String hostname, Object entity, String header) {
    try {
      if (null == entity) {
        telemetry.event("entity:null");
        return Response.status(500).entity(CachedIndexPage.of(hostname).content("null entity")).build();
      }
      return Response
          .status(200)
          .entity(entity)
          .header("Content-Security-Policy", header)
          .header("Access-Control-Allow-Origin", "*")
          .header("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT")
          .header("Access-Control-Allow-Headers", "Content-Type")
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
      return Response.status(500).entity(CachedIndexPage.of(hostname).content(e.getMessage())).build();
    }
  }

  /**
   * The Content-Type header is set on both the 200 response and the null-entity 500 page, but not
   * on the exception page.
   */
  public static Response rawWithContentType(String hostname, Object entity, String contentType) {
    try {
      if (null == entity) {
        telemetry.event("entity:null");
        return Response.status(500).entity(CachedIndexPage.of(hostname).content("null entity"))
            .header("Content-Type", contentType)
            .build();
      }
      return Response
          .status(200)
          .entity(entity)
          .header("Content-Type", contentType)
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
      return Response.status(500).entity(CachedIndexPage.of(hostname).content(e.getMessage())).build();
    }
  }

  public static Response responseWithCookie(String hostname, Object entity, NewCookie cookie) {
    try {
      if (null == entity) {
        telemetry.event("entity:null");
        return Response.status(500).entity(CachedIndexPage.of(hostname).content("null entity")).build();
      }

      // seeOther sets status 303 and a Location of /dashboard. The following status(200) replaces
      // only the status, so the client gets 200 with that Location, the entity and the cookie.
      return Response
          .seeOther(new URI("/dashboard"))
          .status(200)
          .entity(entity)
          .cookie(cookie)
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
      // Unlike the other helpers, the failure page here is built with error() rather than
      // content().
      return Response.status(500).entity(CachedIndexPage.of(hostname).error(e.getMessage())).build();
    }
  }

  /**
   * Replaces session-cookie with an empty value, path / and max age 0, which tells the browser to
   * delete it.
   */
  public static Response errorResponseClearCookies(String hostname, String message) {
    return Response
        .status(500)
        .entity(CachedIndexPage.of(hostname).error(message))
        .cookie(new NewCookie.Builder("session-cookie").value("").path("/").maxAge(0).build())
        .build();
  }

  /**
   * Both overloads ignore the exception or message and render the home page with 404. If rendering
   * throws, the event is logged and null is returned.
   */
  public static Response errorPageNotFound(String hostname, Exception e) {
    try {
      return Response
          .status(404)
          .entity(HomePage.withDomain(hostname).home())
          .build();
    } catch (Exception ex) {
      telemetry.event("exception:" + ex.getMessage());
    }
    return null;
  }

  public static Response errorPageNotFound(String hostname, String message) {
    try {
      return Response
          .status(404)
          .entity(HomePage.withDomain(hostname).home())
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
    }
    return null;
  }

  /**
   * Renders message as an error in the index page with the caller's status, and returns null if
   * rendering throws.
   */
  public static Response errorPage(String hostname, String message, int statusCode) {
    try {
      return Response
          .status(statusCode)
          .entity(CachedIndexPage.of(hostname).error(message))
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
    }
    return null;
  }

  /**
   * The body is the home page under the caller's status, and message does not appear in it.
   * Returns null if rendering throws.
   */
  public static Response errorBackToIndex(String hostname, String message, int statusCode) {
    try {
      return Response
          .status(statusCode)
          .entity(HomePage.withDomain(hostname).home())
          .build();
    } catch (Exception e) {
      telemetry.event("exception:" + e.getMessage());
    }
    return null;
  }

  /**
   * seeOther adds the Location for page, then status replaces the 303 with statusCode, for example
   * 302. statusCode is unboxed, so null must not be passed. A malformed page, such as one
   * containing a space, gives a 500 text body instead.
   */
  public static Response gotoPage(String page, Integer statusCode) {
    try {
      return Response
          .seeOther(new URI(page))
          .status(statusCode)
          .build();
    } catch (URISyntaxException e) {
      return Response
          .status(500)
          .entity("Redirection Error to :" + page)
          .build();
    }
  }

  /**
   * The URI /login always parses, so the 303 redirect to it is returned, and the 401 error page
   * below is reached only if parsing fails.
   */
  public static Response authErrorResponse(String hostname, String message) {
    try {
      return Response
          .seeOther(new URI("/login"))
          .build();
    } catch (URISyntaxException e) {
      // what if login page fails?
    }
    return Response
        .status(401)
        .entity(CachedIndexPage.of(hostname).error(message))
        .build();
  }

  /**
   * Turns a list of name/value entries into a single map.
   */
  public static Map<String, String> remapInput(List<HashMap<String, String>> valuesList) {
    // Works the same way as the ApiResponseHelper version: an entry without name or value throws
    // NullPointerException, and a repeated name keeps its last value.
    Map<String, String> payload = new HashMap<>();
    if (valuesList != null) {
      for (HashMap<String, String> item : valuesList) {
        String key = item.get("name").toString();
        String value = item.get("value").toString();
        payload.put(key, value);
      }
    }
    return payload;
  }
}
