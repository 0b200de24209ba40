/*
 * Holds the template file names used by all the page classes. It serves per-host files as they are
 * (robots, checkout, mailing-list signup) and builds the login, register and contact pages inside
 * a header and footer rendered once per host. It also produces the escaped "host not configured"
 * fragment that the other page classes return when a domain's config directory is missing.
 * Instances are cached per hostname in a static concurrent map through `of`.
 */
package net.dratenix.nojs.pages;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;

public class PageBuilder {
	/**
	 * Used with the escaped hostname in bold appended after it.
	 */
	public static final String HOST_NOT_CONFIGURED = "<h1>Host not configured</h1>";
	public static final String TEMPLATES_DIR = "/templates";
	public static final String TEMPLATES_HEADER_HTML = "header.html";
	public static final String TEMPLATES_FOOTER_HTML = "footer.html";
	public static final String HOME_STATIC_CONTENT = "home.html";
	public static final String ABOUT_STATIC_CONTENT = "about.html";
	public static final String LOGIN_STATIC_CONTENT = "login.html";
	public static final String USER_SELF_PROVISIONING_PAGE = "register.html";
	public static final String ROBOTS_TXT_CONTENT = "robots.txt";
	public static final String PRIVACY_STATIC_CONTENT = "privacy-policy.html";
	public static final String TOS_STATIC_CONTENT = "terms-and-conditions.html";
	public static final String SITEMAP_XML = "sitemap.xml";
	public static final String ML_REGISTER_CONTENT = "ml-register.html";
	public static final String CONTACT_FORM = "contact.html";
	public static final String FAVICON = "favicon.ico";
	public static final String CHECKOUT = "checkout.html";

	/**
	 * Field initialisers run before the constructor body, so both files are read through
	 * Resources.from each time an instance is created, without any hostname.
	 */
	public final String loginData = Resources.from(getClass(), LOGIN_STATIC_CONTENT );
	public final String HOMEPAGE = Resources.from(getClass(), HOME_STATIC_CONTENT );

	public final String header;
	public final String footer;

	public final String hostname;

	private Map<String, String> params = new HashMap<String, String>();
	private static final Map<String, PageBuilder> instance = new ConcurrentHashMap<String, PageBuilder>();

	public static final PageBuilder of(String hostname) {
		return instance.computeIfAbsent(hostname, k -> new PageBuilder(hostname, Domain.of(hostname).description, AppContext.getStyle()));
	}

	private PageBuilder(String hostname, String title, String style) {
		this.hostname = hostname;

		params.put("title", title);
		params.put("style", style);

		header = Template.from(Resources.template(this.getClass(), hostname, TEMPLATES_HEADER_HTML)).render(params);
		footer = Template.from(Resources.template(this.getClass(), hostname, TEMPLATES_FOOTER_HTML)).render(params);
	}

	/**
	 * Returned exactly as read; robots.txt and the next two files are not filled as templates.
	 */
	public String robots() {
		return Resources.template(getClass(), hostname, ROBOTS_TXT_CONTENT);
	}
	
	public String checkout() {
		return Resources.template(getClass(), hostname, CHECKOUT);
	}

	public String mailingListRegister() {
		return Resources.template(getClass(), hostname, ML_REGISTER_CONTENT);
	}

	/**
	 * The markup is inline rather than loaded per host; it opens by closing the nav and header
	 * elements that the cached header leaves open.
	 */
	public String login(String toParam) {
		String templateString = "	</nav></div></header>"
				+ "<main>"
				+ "<body>\n"
				+ "\n"
				+ "<div class=\"about\">\n"
				+ "<h1>Login</h1>\n"
				+ "<br/>\n"
				+ "\n"
				+ "<form id=\"login\" action=\"/access/login$__to:param__\" method=\"post\">\n"
				+ "\n"
				+ "\t<label for=\"username\">Username:</label>\n"
				+ "\t<input type=\"text\" id=\"username\" name=\"username\"></input>\n"
				+ "		<br/> <br/>\n"
				+ "		<input type=\"hidden\" id=\"role\" name=\"role\" value=\"role-self-provisioning\"></input>\n"
				+ "		<label for=\"password\">Password:</label>\n"
				+ "		<input type=\"password\" id=\"password\" name=\"password\"></input>\n"
				+ "		<br/><br/>\n"
				+ "	<button type=\"submit\" form=\"login\" value=\"Submit\" class=\"buttonLink\">Log In</button> or <a href=\"/register\">Create Account</a>\n"
				+ "</form>\n"
				+ "<br/>\n"
				+ "<center>\n"
				+ "	<a href=\"/password/reset\">Forgotten Password</a>\n"
				+ "</center>\n"
				+ "</div>\n";

		Template template = Template.from(templateString);

		Map<String, String> params = new HashMap<String, String>();
		// A given target becomes an escaped ?to= suffix on the form action, so "/a&b" yields
		// "?to=/a&amp;b"; null leaves the action as plain /access/login.
		if (null != toParam) {
			params.put("to:param", "?to=" + escapeHtml(toParam));
		} else {
			params.put("to:param", "");
		}

		params.put("title", Domain.of(hostname).description);
		params.put("style", AppContext.getStyle());

		// Unlike the other page classes, these pages get the cached header and footer but no
		// navigation links.
		return header + template.render(params) + footer;
	}

	/**
	 * Register and contact read their form from the host's template files and fill title and style
	 * before wrapping.
	 */
	public String userRegister() {
		String templateString = Resources.template(this.getClass(), hostname, USER_SELF_PROVISIONING_PAGE);

		Template template = Template.from(templateString);

		Map<String, String> params = new HashMap<String, String>();
		params.put("title", Domain.of(hostname).description);
		params.put("style", AppContext.getStyle());

		return header + template.render(params) + footer;
	}


	public String contact() {
		String templateString = Resources.template(this.getClass(), hostname, CONTACT_FORM);

		Template template = Template.from(templateString);

		Map<String, String> params = new HashMap<String, String>();
		params.put("title", Domain.of(hostname).description);
		params.put("style", AppContext.getStyle());

		return header + template.render(params) + footer;
	}


	/**
	 * Returns only a fragment, not a full page; the parameter hides the field, so the message
	 * names the host that was passed in, escaped.
	 */
	public String notConfiguredHost(String hostname) {
		return HOST_NOT_CONFIGURED + "<b>" + escapeHtml(hostname) + "</b>";
	}

	// Escapes characters that would otherwise be interpreted as HTML markup
	private static String escapeHtml(String text) {
		// null returns null; & is replaced first so that entities produced by the later
		// replacements stay intact.
		if (null == text) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
