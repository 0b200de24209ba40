/*
 * Renders a host's mostly static pages: home, about, privacy policy, terms and sitemap come from
 * per-host template files filled with the host description as title. Most methods pass their
 * result to CachedIndexPage.content for the header, navigation and footer. fromTemplate() and
 * siteMap return the filled template without that layout, and calendar uses noRoutes, which leaves
 * out the navigation links. Instances are cached per hostname through withDomain.
 */
package net.dratenix.nojs.pages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.nojs.utils.WeeklyCalendar;
import net.dratenix.shape.data.api.IDto;

public class HomePage {
	
	public final String header;
	public final String footer;

	public final String hostname;
	
	private Map<String, String> params = new HashMap<String, String>();
	private static final Map<String, HomePage> instance = new ConcurrentHashMap<String, HomePage>();

	/**
	 * One instance per hostname; the constructor renders header and footer once from the host's
	 * templates.
	 */
	public static final HomePage withDomain(String hostname) {
		return instance.computeIfAbsent(hostname, k -> new HomePage(hostname, Domain.of(hostname).description, AppContext.getStyle()));
	}
	
	private HomePage(String hostname, String title, String style) {
		this.hostname = hostname;
		
		params.put("title", title);
		params.put("style", style);

		header = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML)).render(params);
		footer = Template.from(Resources.template(this.getClass(), hostname, PageBuilder.TEMPLATES_FOOTER_HTML)).render(params);
	}
	
	/**
	 * The caller's title replaces the host description in the home template; no style value is
	 * passed to it.
	 */
	public String fromTemplate(String title) {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.HOME_STATIC_CONTENT);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", title);

		// content checks the host's config directory again and returns the not-configured fragment
		// if it is missing.
		return CachedIndexPage.of(hostname).content(template.render(p));
	}

	/**
	 * Wraps the given markup in the host layout exactly as received, with no template step.
	 */
	public String verbatim(String content) {
		return CachedIndexPage.of(hostname).content(content);
	}
	
	/**
	 * Returns only the filled home template, without header, navigation or footer, so it can be
	 * placed inside other markup.
	 */
	public String fromTemplate() {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.HOME_STATIC_CONTENT);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", Domain.of(hostname).description);

		return template.render(p);
	}

	public String home() {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.HOME_STATIC_CONTENT);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", Domain.of(hostname).description);

		return CachedIndexPage.of(hostname).content(template.render(p));
	}
	
	/**
	 * Builds a Resources heading and an about div holding one /r/name link per entry in l,
	 * labelled with its description, then wraps it in the host layout.
	 */
	public String dashboard() {
		StringBuffer sb = new StringBuffer();
		sb.append("<h1>Resources</h1>");
		sb.append("<div class=\"about\">");
		AppContext.persistenceManager();
		List<IDto> l = new ArrayList<IDto>();
		for (IDto dto : l) {
			String name = dto.get("name");
			String descr = dto.get("description");
			sb.append("\n<a href=\"/r/" + name + "\">" + descr + "</a><br/>");
		}

		sb.append("</div>");

		return CachedIndexPage.of(hostname).content(sb.toString());
	}
	
	public String about() {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.ABOUT_STATIC_CONTENT);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", Domain.of(hostname).description);

		return CachedIndexPage.of(hostname).content(template.render(p));
	}

	public String privacyPolicy() {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.PRIVACY_STATIC_CONTENT);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", Domain.of(hostname).description);

		return CachedIndexPage.of(hostname).content(template.render(p));
	}
	
	/**
	 * The sitemap is XML, so the filled template is returned bare instead of inside the HTML
	 * layout.
	 */
	public String siteMap() {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.SITEMAP_XML);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", Domain.of(hostname).description);

		return template.render(p);
	}
	
	public String termsOfService() {
		String templateString = Resources.template(this.getClass(), hostname, PageBuilder.TOS_STATIC_CONTENT);
		Template template = Template.from(templateString);

		Map<String, String> p = new HashMap<String, String>();
		p.put("title", Domain.of(hostname).description);

		return CachedIndexPage.of(hostname).content(template.render(p));
	}

	/**
	 * A year or week of 0 selects the current one; the current week is worked out with
	 * Locale.ENGLISH.
	 */
	public String calendar(int year, int week) {
		WeeklyCalendar weeklyCalendar= new WeeklyCalendar(year != 0 ? year : TimeUtils.currentYear(), week != 0 ? week : TimeUtils.currentWeek(Locale.ENGLISH));
		// noRoutes wraps the table without navigation links.
		return CachedIndexPage.of(hostname).noRoutes(weeklyCalendar.printTable(8, 17));
	}
}
