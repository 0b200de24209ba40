/*
 * Builds JAX-RS responses whose entity is a code/description string map, or sends any entity with
 * status 200. Success uses code 0 with status 200, while the caller chooses the code for errors:
 * client errors go out as 403 and server errors as 503.
 */
package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.Response;

import java.util.HashMap;

import net.dratenix.nojs.telemetry.Telemetry;

public class JsonResponseHelper {

  private final static Telemetry telemetry = Telemetry.INSTANCE;

  private JsonResponseHelper() {
  }

  public static Response entity(Object entity) {
    return Response
        .status(200)
        .entity(entity)
        .build();
  }

  public static Response success(String message) {
    HashMap<String, String> successResponse = new HashMap<>();
    // The success code is the string 0, whatever message is given.
    successResponse.put("code", "0");
    successResponse.put("description", message);
    return Response
        .status(200)
        .entity(successResponse)
        .build();
  }

  /**
   * The HTTP status is 403 for every client error, whatever code is passed.
   */
  public static Response clientError(String code, String description) {
    HashMap<String, String> errorResponse = new HashMap<>();
    errorResponse.put("code", code);
    errorResponse.put("description", description);
    return Response
        .status(403)
        .entity(errorResponse)
        .build();
  }

  public static Response serverError(String code, String description) {
    HashMap<String, String> errorResponse = new HashMap<>();
    errorResponse.put("code", code);
    errorResponse.put("description", description);
    return Response
        .status(503)
        .entity(errorResponse)
        .build();
  }
}
