/*
 * Builds complete HTML pages for one host by placing body content between a header and a footer
 * that are rendered once, when the instance is created, from the host's templates. Instances are
 * kept per hostname in a static concurrent map, so `of` hands back the same object for every call
 * with that name. Every public method first checks that the domain's config directory exists and
 * otherwise returns PageBuilder's not-configured fragment. The route-titled methods pass header
 * and footer to Pages.fullIndex. The others append navigation links built from Route values, close
 * the header markup, then add the body (taken from ItemPage for topic and keyword listings) and
 * the footer.
 */
package net.dratenix.nojs.pages;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;

public class CachedIndexPage {
	
	private static final int RESULTS_PER_PAGE = 15;

	/**
	 * Rendered in the constructor with the host description as title and the application style,
	 * then reused by every call, so template edits made after a host's first request do not reach
	 * these fields.
	 */
	public final String header;
	public final String footer;

	private final String hostname;
	
	/**
	 * Read only while the constructor renders header and footer; methods that need a different
	 * title build their own map.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Shared by all callers; entries are only ever added, never replaced or removed.
	 */
	private static final Map<String, CachedIndexPage> instance = new ConcurrentHashMap<String, CachedIndexPage>();

	/**
	 * computeIfAbsent creates at most one page per hostname even under concurrent calls, and the
	 * constructor reads both template files, so only the first request for a host pays that cost.
	 */
	public static final CachedIndexPage of(String hostname) {
		return instance.computeIfAbsent(hostname, k -> new CachedIndexPage(hostname, Domain.of(hostname).description, AppContext.getStyle()));
	}

	private boolean isDomainTemplatePresent(String hostname) {
		File d = new File("/templates/" + hostname);
		return d.isDirectory();
	}
	
	/**
	 * Title and style must be in params before the two render calls, because both templates are
	 * filled from this same map.
	 */
	private CachedIndexPage(String hostname, String title, String style) {
		this.hostname = hostname;
		
		params.put("title", title);
		params.put("style", style);

		header = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML)).render(params);
		footer = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_FOOTER_HTML)).render(params);
	}

	/**
	 * Renders a new header on each call, titled with the route's description for topicid instead
	 * of the cached site title; the cached footer is still reused.
	 */
	public String withRoute(String domainName, String topicid, Account account, Integer page) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), domainName)) {
			return PageBuilder.of(domainName).notConfiguredHost(domainName);
		}

		// A local map keeps the shared params, and therefore the cached header, unchanged.
		HashMap<String,String> localParams = new HashMap<String, String>();
		localParams.put("title", Route.from(hostname).description(topicid));
		localParams.put("style", AppContext.getStyle());
		String head = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML)).render(localParams);

		
		return Pages.fullIndex(head, footer, domainName, topicid, account, page);
	}

	/**
	 * Same as withRoute but passes the cached header, so the page title stays the host description
	 * whatever the topic.
	 */
	public String withRouteGenericTitle(String domainName, String topicid, Account account, Integer page) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), domainName)) {
			return PageBuilder.of(domainName).notConfiguredHost(domainName);
		}

		return Pages.fullIndex(header, footer, domainName, topicid, account, page);
	}
	
	/**
	 * Page of search results for keyword: optional user toolbar, navigation links, then the
	 * listing built by ItemPage.
	 */
	public String withKeyword(String domainName, String keyword, Account account, Integer page) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), domainName)) {
			return PageBuilder.of(domainName).notConfiguredHost(domainName);
		}
		Route routes = Route.from(domainName);

		// A missing page number means the first page, which is 0.
		if (null == page) page = 0;
		
		String content = ItemPage.of(domainName).getIndexByKeyword(domainName, keyword, account, Direction.DESCENDING, page);

		List<String> availableRoutes = routes.values();
		StringBuilder builder = new StringBuilder();
		// The toolbar with the user's nickname appears only for a logged-in account; anonymous
		// visitors get just the links.
		if (null != account) {
			builder.append("<div class=\"user-toolbar\">User: ["
					+ "<b>" + LoginService.INSTANCE.userNickname(account) + "</b>" 
					+ "]</div>");
		}
		
		builder.append("\n");

		// One link per route, in the order routes.values() returns them, each pointing to /route
		// and labelled with its description.
		for (String route : availableRoutes) {
			builder.append("<a href=\"/" + route + "\" class=\"navbar-link\">" + routes.description(route) + "</a>\n");
		}

		// These closing tags pair with the nav, div and header elements that the header template
		// leaves open, and start the main element that the footer is expected to close.
		builder.append("\n</nav>\n</div>\t\t</header>\n<main>");
		return header + builder.toString() +content+footer;
	}

	/**
	 * Same layout as withKeyword, but the body is the zero-based page of the topic index for
	 * topicid.
	 */
	public String pagedIndex(String domainName, String topicid, Account account, Integer page) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), domainName)) {
			return PageBuilder.of(domainName).notConfiguredHost(domainName);
		}

		if (null == page) page = 0;
		Route routes = Route.from(domainName);

		String content =  ItemPage.of(domainName).getTopicIndex(domainName, topicid, account, Direction.DESCENDING, page);
		
		List<String> availableRoutes = routes.values();
		StringBuilder builder = new StringBuilder();
		
		if (null != account) {
			builder.append("<div class=\"user-toolbar\">User: ["
					+ "<b>" + LoginService.INSTANCE.userNickname(account) + "</b>" 
					+ "]</div>");
		}
		
		builder.append("\n");

		for (String route : availableRoutes) {
			builder.append("<a href=\"/" + route + "\" class=\"navbar-link\">" + routes.description(route) + "</a>\n");
		}

		builder.append("\n</nav>\n</div>\t\t</header>\n<main>");
		return header + builder.toString() +content+footer;
	}

	/**
	 * Wraps caller-supplied content in the host layout with navigation links and no user toolbar;
	 * it checks and uses this page's own hostname, not a passed domain.
	 */
	public String content(String content) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), hostname)) {
			return PageBuilder.of(hostname).notConfiguredHost(hostname);
		}

		Route routes = Route.from(hostname);

		List<String> availableRoutes = routes.values();
		StringBuilder builder = new StringBuilder();
		
		builder.append("\n");

		for (String route : availableRoutes) {
			builder.append("<a href=\"/" + route + "\" class=\"navbar-link\">" + routes.description(route) + "</a>\n");
		}

		builder.append("</nav></div></header><main>");
		return header + builder.toString() + content + footer;
	}

	/**
	 * Like content, but puts the message inside an errormessage div so it can be styled apart from
	 * normal content.
	 */
	public String error(String content) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), hostname)) {
			return PageBuilder.of(hostname).notConfiguredHost(hostname);
		}

		Route routes = Route.from(hostname);

		List<String> availableRoutes = routes.values();
		StringBuilder builder = new StringBuilder();
		
		builder.append("\n");

		for (String route : availableRoutes) {
			builder.append("<a href=\"/" + route + "\" class=\"navbar-link\">" + routes.description(route) + "</a>\n");
		}

		builder.append("</nav></div></header><main>");
		return header + builder.toString() + "<div class=\"errormessage\">\n" + content + " </div>" + footer;
	}

	/**
	 * Layout without navigation links: the header is still closed so the content lands in main.
	 */
	public String noRoutes(String content) {
		if (!Resources.isDomainConfigDirPresent(this.getClass(), hostname)) {
			return PageBuilder.of(hostname).notConfiguredHost(hostname);
		}

		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("</nav></div></header><main>");
		return header + builder.toString() + content + footer;
	}
}
