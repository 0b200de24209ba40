/*
 * Entry point for mail that hands every send straight to EmailWebService.INSTANCE.
 */
package net.dratenix.nojs.services.email;

import java.util.Objects;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.telemetry.Telemetry;

public class EmailSender {

	/**
	 * Instance of service
	 */
	static public final EmailSender INSTANCE = new EmailSender(AppContext.getSetup());

	private static final Telemetry telemetry = Telemetry.INSTANCE;

	/**
	 * Application setup
	 */
	private Setup setup;
	
	/**
	 * requireNonNull throws NullPointerException on a null setup, so INSTANCE cannot be built
	 * without a setup in AppContext.
	 */
	public EmailSender(Setup setup) {
		// Force NOT-null
		Objects.requireNonNull(setup);
		
		this.setup = setup;
		
	}

	/**
	 * Delivery failures surface as IllegalStateException from EmailWebService.
	 */
	public void send(String recipient, String subject, String text) {
		EmailWebService.INSTANCE.send(recipient, subject, text);
	}
}
