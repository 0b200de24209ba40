/*
 * Handles the public contact form post. It turns away bot submissions through a hidden field,
 * validates the visitor's fields, and emails the message to one fixed address. Validation is
 * delegated to UserValidationHelper and sending to the EmailSender singleton, while ResponseHelper
 * builds every page from the Host header. Field values are HTML-escaped before going into the mail
 * body, because that body uses <br/> markup.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.selfprovisioning.UserValidationHelper;
import net.dratenix.nojs.services.email.EmailSender;

@Path("/contact")
public class ContactController {

	/**
	 * Contact Form
	 */

	@POST
	@Produces(MediaType.TEXT_HTML)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response postCheck(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		String hostname = request.getHeader("host");
		try {
			// The newemail field acts as a honeypot: any non-empty value gets the fake User
			// Created success page, and no mail is sent.
			String honeypot = request.getParameter("newemail");
			if (null != honeypot && !honeypot.isEmpty()) {
				System.out.printf("Honeypot catch: [%s]\n", honeypot);
				return ResponseHelper.fakeSuccess(hostname);
			}
			String firstName = request.getParameter("firstname");
			String lastName = request.getParameter("lastname");
			String email = request.getParameter("confirmemail");
			String reason = request.getParameter("reason");
			String message = request.getParameter("message");

			// The checks short-circuit in order. If any fails, control drops out of the try to the
			// 400 Input ERROR page at the end.
			if (UserValidationHelper.validateEmail(email)
					&& UserValidationHelper.validateFirstName(firstName)
					&& UserValidationHelper.validateSurname(lastName)
					&& UserValidationHelper.validateNotEmpty(reason)
					&& UserValidationHelper.validateNotEmpty(message)) {

				// The subject is built from the raw hostname and reason, and only the body fields
				// pass through escapeHtml.
				String subject = "[" + hostname + " form] - " + reason;
				String body = String.format("Contact Reason: %s<br/>\n" +
						"Name          : %s<br/>\n" +
						"Surname       : %s<br/>\n" +
						"Email         : %s<br/>\n" +
						"<br/>\n" +
						"Message:<br/>\n" +
						"<br/>\n" +
						"%s\n", escapeHtml(reason),
						escapeHtml(firstName), escapeHtml(lastName), escapeHtml(email), escapeHtml(message));

				EmailSender.INSTANCE.send("contact@site.example", subject, body);

				return ResponseHelper.simple(hostname, "Message Sent");
			}
		} catch (Exception e) {
			// Exceptions, including a failed send, give the 404 home page rather than the input
			// error page.
			return ResponseHelper.errorPageNotFound(hostname, e.getMessage());
		}
		return ResponseHelper.errorPage(hostname, "Input ERROR: Make sure all fields are present", 400);

	}

	private static String escapeHtml(String text) {
		// Escapes the five HTML-special characters one at a time, so Tom & <Jo> becomes Tom &amp;
		// &lt;Jo&gt;. A null text throws NullPointerException on length().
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
}
