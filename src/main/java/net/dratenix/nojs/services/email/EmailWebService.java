/*
 * Sends mail by posting a JSON object with the recipient, the subject and a Base64 body to a local
 * HTTP mail endpoint. Any reply that parses as a JSON object counts as sent. Otherwise send throws
 * IllegalStateException.
 */
package net.dratenix.nojs.services.email;

import com.rometools.rome.io.impl.Base64;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.telemetry.Telemetry;

import org.json.JSONObject;

public class EmailWebService {

	/**
	 * Instance of service
	 */
	static public final EmailWebService INSTANCE = new EmailWebService(AppContext.getSetup());

	private static final Telemetry telemetry = Telemetry.INSTANCE;

	/**
	 * Application setup
	 */
	private Setup setup;
	

	public EmailWebService(Setup setup) {
		// Force NOT-null
		Objects.requireNonNull(setup);
		
		this.setup = setup;
		
	}

	/**
	 * Only the body is Base64-encoded; recipient and subject go as plain strings.
	 */
	public void send(String recipient, String subject, String body) {
		JSONObject o = new JSONObject();
		o.put("recipient", recipient);
		o.put("subject", subject);
		o.put("body", Base64.encode(body));
		
		// sendMessage returns null on any error, including a reply that is not a JSON object. The
		// HTTP status code is not checked.
		if (null == sendMessage("http://localhost:10085/mail", o)) {
			throw new IllegalStateException("Mail to " + recipient + " not sent");
		}
	}


	 /**
	  * Creates a new HttpClient on each call and posts the JSON text synchronously. Any exception,
	  * whether from connecting, interruption or parsing the body, is turned into a null return.
	  */
	 public static JSONObject sendMessage(String address, JSONObject postBody) {
		    try {
		    	HttpClient client = HttpClient.newHttpClient();
		        HttpRequest request = HttpRequest.newBuilder(URI.create(address)).POST(HttpRequest.BodyPublishers.ofString(postBody.toString())).header("accept","application/json").build();
		        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		        return new JSONObject(response.body());
		    }catch(Exception e) {
		    	return null;
		    }
		  }

}
