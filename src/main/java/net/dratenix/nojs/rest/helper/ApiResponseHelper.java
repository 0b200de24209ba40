/*
 * Static builders for JAX-RS responses whose entity is a string map holding an error, a message or
 * a caller-supplied map, plus a converter from name/value entry lists to one map. Each builder
 * sets the status and entity and returns the built response, and none of them reads shared state.
 */
package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.telemetry.Telemetry;

public class ApiResponseHelper {

  private final static Telemetry telemetry = Telemetry.INSTANCE;

  private ApiResponseHelper() {
  }

	/**
	 * 500 Internal Server Error with the given payload
	 */
  public static Response serverError(HashMap<String, String> payload) {
    return Response
        .status(500)
        .entity(payload)
        .build();
  }

	/**
	 * 400 Bad Request with the given payload
	 */
  public static Response clientError(HashMap<String, String> payload) {
    return Response
        .status(400)
        .entity(payload)
        .build();
  }

	/**
	 * { error: <client error message> }
	 */
  public static Response error(int httpCode, String errorMessage) {
    HashMap<String,String> payload = new HashMap<>();
    payload.put("error", errorMessage);
    return Response
        .status(httpCode)
        .entity(payload)
        .build();
  }

	/**
	 * { error: <exception message> } with status 401
	 */
  public static Response errorResponse(Exception e) {
    HashMap<String, String> payload = new HashMap<>();
    payload.put("error", e.getMessage());
    return Response
        .status(401)
        .entity(payload)
        .build();
  }

	/**
	 * { message: <client response message> }
	 */
  public static Response ok(int httpCode, String message) {
    HashMap<String,String> payload = new HashMap<>();
    payload.put("message", message);
    return Response
        .status(httpCode)
        .entity(payload)
        .build();
  }

  public static Response ok(int httpCode, HashMap<String,String> outputMap) {
    return Response
        .status(httpCode)
        .entity(outputMap)
        .build();
  }

  /**
   * Each entry must hold both name and value keys, or toString on the missing one throws
   * NullPointerException. A repeated name keeps the last value, so
   * [{name:a,value:1},{name:a,value:2}] gives {a=2}, and a null list gives an empty map.
   */
  public static Map<String, String> remapInput(List<HashMap<String, String>> valuesList) {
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
