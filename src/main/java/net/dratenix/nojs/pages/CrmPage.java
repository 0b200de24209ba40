/*
 * Renders a paged HTML table of prospect companies from the crm_prospect_company table, wrapped in
 * the host's cached header, navigation links and footer. getProspectsTable calls
 * paginateProspectsList, which reads every id to count the rows, fetches the full row only for ids
 * inside the requested page window, and then appends a summary and page links from Paginator.
 * withContent then adds the navigation bar. Instances are cached per hostname, and header and
 * footer are rendered once when the instance is built.
 */
package net.dratenix.nojs.pages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.data.api.IDto;

public class CrmPage {
	public final String header;
	public final String footer;
	public final String hostname;
	
	private Map<String, String> params = new HashMap<String, String>();
	private static final int RESULTS_PER_PAGE = 15;
	/**
	 * Taken once per instance from AppContext, so every query made by this host's page goes
	 * through the same manager.
	 */
	private BackendPersistenceManager persistenceManager = AppContext.persistenceManager();
	
	private static final Map<String, CrmPage> instance = new ConcurrentHashMap<String, CrmPage>();

	public static final CrmPage of(String hostname) {
		return instance.computeIfAbsent(hostname, k -> new CrmPage(hostname, Domain.of(hostname).description, AppContext.getStyle()));
	}

	private CrmPage(String hostname, String title, String style) {
		this.hostname = hostname;
		
		params.put("title", title);
		params.put("style", style);

		header = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML)).render(params);
		footer = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_FOOTER_HTML)).render(params);
	}
	
	
	/**
	 * page is zero-based and null is read as 0; the output is a table of at most RESULTS_PER_PAGE
	 * rows plus summary and page links.
	 */
	private String paginateProspectsList(Integer page) {
		if (null == page) page = 0;
		StringBuffer b = new StringBuffer();
		b.append("page:[" + page + "]");
		b.append("<div class=\"infodata\">").append("<table>");
		b.append("<tr>").append("<th>#</th>").append("<th>Name</th>").append("<th>Country</th>").append("<th>Website</th>").append("</tr>");
		// Every id is loaded only to count the total; full rows are queried one by one inside the
		// loop below.
		List<IDto> idList = persistenceManager.query("select id from crm_prospect_company");
		int totalResults = idList.size();
		// Counts pages from zero: 40 results gives pages 0 to 2, the last holding the remaining 10.
		int maxPage = ((totalResults + RESULTS_PER_PAGE - 1) / RESULTS_PER_PAGE) -1;
		// For page 2 the window is indices 30 to 44; with 40 results the loop's i < totalResults
		// bound stops it at 39, giving a short last page.
		int minContentIndex = page * RESULTS_PER_PAGE;
		int maxContentIndex = (page * RESULTS_PER_PAGE) + RESULTS_PER_PAGE -1;
		
		List<IDto> prospects = new ArrayList<IDto>(RESULTS_PER_PAGE);
		for (int i = minContentIndex; i <= maxContentIndex && i < totalResults; i++) {
			String id = idList.get(i).get("id");
			IDto dto = persistenceManager.query("select id, name, country, website from crm_prospect_company where id='%s'", id).get(0);
			// The # column holds the zero-based index across all results, so numbering continues
			// from page to page instead of restarting.
			dto.put("#", i + "");
			prospects.add(dto);
		}
		
		for (IDto dto : prospects) {
			b.append("<tr>")
				.append("<td><a href=\"\" title=\""+dto.get("id")+"\">").append(dto.get("#")).append("</td>")
				.append("<td>").append(dto.get("name")).append("</td>")
				.append("<td>").append(dto.get("country")).append("</td>")
				.append("<td><a href=\"http://").append(dto.get("website")).append("\">").append(dto.get("website")).append("</td>")
			.append("</tr>");
		}

		b.append("</table>");

		// The summary goes above the page links so it shows between the table and the navigation.
		displayPageSummary(page, b, totalResults, maxPage);

		b.append("<center>");
		// maxPage below 10 means at most ten pages, and all of them are listed; longer lists
		// switch to a contiguous window around the current page.
		if (maxPage < 10) {
			Paginator.createFullIndex(page, b, maxPage);
		} else {
			Paginator.createContiguousIndex(page, b, maxPage);
		}
		b.append("</center>");
		b.append("</div>");
		return b.toString();
	}

	/**
	 * Shows the zero-based page against the page count maxPage + 1: with 40 results, the first
	 * page reads "0/3"; with no results maxPage is -1, so the count shown is 0.
	 */
	private void displayPageSummary(Integer page, StringBuffer b, int totalResults, int maxPage) {
		
		b.append("<br/>page: " + page)
		.append("/"+(maxPage+1))
		.append("<br/>tot results: " + totalResults)
		.append("<br/>");
		
	}
	
	/**
	 * The only public entry: the paginated table inside the full host layout.
	 */
	public String getProspectsTable(Integer page) {
		return withContent(paginateProspectsList(page));
	}

	/**
	 * Same navigation layout as CachedIndexPage.content, but uses this instance's own header and
	 * footer and does not check the config directory.
	 */
	private String withContent(String content) {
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
}
