/*
 * Renders a host's item pages and topic or keyword listings. Listings come from HeavyPagedQuery
 * and are turned into ul lists of links, followed by that query's simple navigation. Single items
 * go to Pages.item, either with this instance's cached header or with a header rendered per call
 * whose title comes from Pages.resolveTitle. Instances are cached per hostname, and the cached
 * header and footer are rendered once with the host description and the application style.
 */
package net.dratenix.nojs.pages;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.services.joc.HeavyPagedQuery;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;

import org.apache.log4j.Logger;

public class ItemPage {
	private static Logger log = Logger.getLogger(ItemPage.class.getSimpleName());
	public final String header;
	public final String footer;
	public final String hostname;

	private Map<String, String> params = new HashMap<String, String>();
	private static final Map<String, ItemPage> instance = new ConcurrentHashMap<String, ItemPage>();

	public static final ItemPage of(String hostname) {
		return instance.computeIfAbsent(hostname, k -> new ItemPage(hostname, Domain.of(hostname).description, AppContext.getStyle()));
	}

	private ItemPage(String hostname, String title, String style) {
		this.hostname = hostname;

		params.put("title", title);
		params.put("style", style);

		header = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML)).render(params);
		footer = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_FOOTER_HTML)).render(params);
	}

	/**
	 * Shows the item as it is stored (isMarkdown false) under the cached header, whose title is
	 * the host description.
	 */
	public String withContentLiteral(String hostname, String routeName, String contentId, Account account) {
		return this.getContent(hostname, routeName, contentId, false, account);
	}

	/**
	 * Treats the item as Markdown but keeps the generic cached header.
	 */
	public String withContentAsMarkdownGenericTitle(String hostname, String routeName, String contentId, Account account) {
		return this.getContent(hostname, routeName, contentId, true, account);
	}

	/**
	 * Treats the item as Markdown and renders a header titled for this item.
	 */
	public String withContentAsMarkdown(String hostname, String routeName, String contentId, Account account) {
		return this.getContentWithCustomTitle(hostname, routeName, contentId, true, account);
	}

	/**
	 * Without an account the query gets a null id; the result is a map whose "playlist" entry
	 * holds the rows for the zero-based page.
	 */
	public String getTopicIndex(String domainName, String routeName, Account account, Direction direction, Integer page) {
		String idAccount = account == null ? null : account.id;
		List playlist = (List)HeavyPagedQuery.INSTANCE.playlist(domainName, idAccount, routeName, page).get("playlist");
		return this.renderPlaylist(routeName, playlist, page);
	}

	public String getIndexByKeyword(String domainName, String keyword, Account account, Direction direction, Integer page) {
		String idAccount = account == null ? null : account.id;
		// Keyword search is limited to the "blog" route; each result row carries its own tag and
		// code, which are used to build its link.
		List playlist = HeavyPagedQuery.INSTANCE.keywordPlaylist(domainName, idAccount, "blog", keyword, page);
		return this.renderKeywordPlaylist(keyword, playlist, page);
	}

	/**
	 * Builds the topic heading, an optional summary paragraph and one link per row to /route/id.
	 */
	private String renderPlaylist(String routeName, List<Hashtable> playlist, Integer page) {
		StringBuilder b = new StringBuilder();

		b.append("<div class=\"about\">\n<h1>" + Route.from(hostname).description(routeName) + "</h1>");
		String summary = "\n<p>" + Route.from(hostname).summary(routeName) + "</p>\n";
		// The summary is shown only when it is neither null nor the literal text "null", since
		// concatenating a null summary would print that word.
		if (null != Route.from(hostname).summary(routeName) && !Route.from(hostname).summary(routeName).equals("null")) b.append(summary);
		b.append("<ul class=\"list-articles\">");
		
		for (Hashtable dto : playlist) {
			b.append("<li >");
			b.append("<a href=\"/" + routeName +"/" + dto.get("id") + "\">" + dto.get("title") + "</a>\n");
			b.append("</li>");
		}
		b.append("</ul>\n");
		b.append(HeavyPagedQuery.simpleNavigation(routeName, page));
		
		b.append("</div>\n");
		return b.toString();
	}
	
	private String renderKeywordPlaylist(String keyword, List<IDto> playlist, Integer page) {
		StringBuilder b = new StringBuilder();

		// The keyword is escaped before it goes into the heading; result titles, tags and codes
		// are inserted as received.
		b.append("<div class=\"about\">\n<h1>Keyword: <i>" + escapeHtml(keyword) + "</i></h1><br/>");
		b.append("<ul class=\"list-articles\">");
		
		for (IDto dto : playlist) {
			b.append("<li >");
			b.append("[" + dto.get("tag") + "]: "
					+ "<a href=\"/" + dto.get("tag") +"/" + dto.get("code") + "\">" + dto.get("title") + "</a>\n");
			b.append("</li>");
		}
		b.append("</ul>\n");
		// The navigation links carry the keyword so later pages repeat the same search.
		b.append(HeavyPagedQuery.simpleKeywordNavigation(keyword, page));
		
		b.append("</div>\n");
		return b.toString();
	}

	// Escapes characters that would otherwise be interpreted as HTML markup
	private static String escapeHtml(String text) {
		if (null == text) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private String getContent(String hostname, String routeName, String contentCode, boolean isMarkdown, Account account) {
		return Pages.item(header, footer, hostname, routeName, contentCode, isMarkdown, account);
	}

	/**
	 * Resolves the item's title first, then renders a fresh header from title, topic, itemid and
	 * style, and passes the same title on to Pages.item; the cached footer is reused.
	 */
	private String getContentWithCustomTitle(String hostname, String routeName, String contentCode, boolean isMarkdown, Account account) {
		String title = Pages.resolveTitle(hostname, routeName, contentCode, isMarkdown);

		HashMap<String,String> localParams = new HashMap<String, String>();
		localParams.put("title", title);
		localParams.put("topic", routeName);
		localParams.put("itemid", contentCode);
		localParams.put("style", AppContext.getStyle());
		String head = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML)).render(localParams);

		return Pages.item(head, footer, hostname, routeName, contentCode, isMarkdown, account, title);
	}

}
