/*
 * Serves paged listings of tagged content and of keyword matches, ten results per page, plus HTML
 * previous/next links. The page methods read all matching ids, slice one page and re-read each row
 * in full, recording the last page index in static maps. The navigation builders read those maps,
 * so a page must be fetched before its navigation is rendered, or the missing entry makes unboxing
 * throw NullPointerException.
 */
package net.dratenix.nojs.services.joc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.pages.sorting.SortByPubDateDto;
import net.dratenix.shape.data.api.IDto;

import org.apache.commons.lang3.StringEscapeUtils;

public class HeavyPagedQuery {
	private static final int RESULTS_PER_PAGE = 10;

	public static final HeavyPagedQuery INSTANCE = new HeavyPagedQuery();

	private BackendPersistenceManager pm = AppContext.persistenceManager();

	/**
	 * Last page index per tag from getPage; maxPageKeywordPerTag holds one value under the key
	 * #keywords, so keyword navigation reflects the latest keyword page fetched.
	 */
	private static Map<String, Integer> maxPagePerTag = new HashMap<>();
	private static Map<String, Integer> maxPageKeywordPerTag = new HashMap<>();

	private HeavyPagedQuery() {
	}

	/**
	 * Sorts rows by pubdate, newest first, and returns the existing indices page*10 to page*10+9,
	 * each marked with its index under #. With 25 rows maxPage is 25/10-1 = 1 and page 2 returns
	 * rows 20 to 24; a null page means 0.
	 */
	private List<IDto> getPage(String table, String tag, Integer page) {
		if (null == page) {
			page = 0;
		}
		List<IDto> idList = pm.query(String.format("select id, pubdate from %s where tag=?", table), List.of(tag));
		Collections.sort(idList, new SortByPubDateDto(Direction.DESCENDING));

		int totalResults = idList.size();
		int maxPage = (totalResults / RESULTS_PER_PAGE) - 1;

		int minContentIndex = page * RESULTS_PER_PAGE;
		int maxContentIndex = page * RESULTS_PER_PAGE + RESULTS_PER_PAGE - 1; // page overflow is managed by the if

		maxPagePerTag.put(tag, maxPage);

		ArrayList<IDto> slice = new ArrayList<>(RESULTS_PER_PAGE);
		for (int i = minContentIndex; i <= maxContentIndex; i++) {
			if (i < idList.size()) {
				String id = idList.get(i).get("id");
				IDto dto = pm.query("select * from %s where id='%s'", table, id).get(0);
				dto.put("#", "" + i);
				slice.add(dto);
			}
		}
		return slice;
	}

	/**
	 * Keyword pages are not sorted; each entry carries id, title and content from oc_content, the
	 * tag from the index row and the code of the first oc_tag row for that content. An unknown
	 * keyword returns an empty list without updating maxPageKeywordPerTag.
	 */
	private List<IDto> getKeywordPage(String keyword, Integer page) {
		if (null == page) {
			page = 0;
		}
		// get list of content ids
		List<IDto> keywords = pm.query("select id as id_keyword from oc_keyword where code=?", List.of(keyword));
		if (keywords.isEmpty()) {
			return new ArrayList<>();
		}
		String id_keyword = keywords.get(0).get("id_keyword");
		System.out.println("id_keyword:" + id_keyword);
		List<IDto> idList = pm.query(String.format("select id, id_content,tag from oc_content_index where id_keyword='%s'",
				id_keyword));

		int totalResults = idList.size();
		int maxPage = (totalResults / RESULTS_PER_PAGE) - 1;

		int minContentIndex = page * RESULTS_PER_PAGE;
		int maxContentIndex = page * RESULTS_PER_PAGE + RESULTS_PER_PAGE - 1; // page overflow is managed by the if

		maxPageKeywordPerTag.put("#keywords", maxPage);

		ArrayList<IDto> slice = new ArrayList<>(RESULTS_PER_PAGE);
		for (int i = minContentIndex; i <= maxContentIndex; i++) {
			if (i < idList.size()) {
				String id = idList.get(i).get("id_content");
				String tag = idList.get(i).get("tag");
				IDto dto = pm.query("select id, title,content from oc_content where id='%s'", id).get(0);
				String code = pm.query("select code from oc_tag where id_content ='%s'", id).get(0).get("code");
				dto.put("#", "" + i);
				dto.put("tag", tag);
				dto.put("code", code);
				slice.add(dto);
			}
		}
		return slice;
	}

	/**
	 * The domain filter runs after slicing, so a page can hold fewer than ten entries; an unknown
	 * domain returns an empty Hashtable and records no maxPage.
	 */
	public Hashtable playlist(String domainName, String idAccount, String tag, Integer page) {
		Hashtable playlist = new Hashtable();

		String id_domain = getIdDomainByNameOrNull(domainName);

		if (null == id_domain) {
			// return an empty playlist
			return playlist;
		}

		List<IDto> pageData = getPage("oc_tag", tag, page);

		List<Object> recordsList = new ArrayList<>();

		for (IDto dto : pageData) {

			if (id_domain.equals(dto.get("id_domain"))) {

				String id_content = dto.get("id_content").toString();
				String code = dto.get("code").toString();

				Hashtable r = new Hashtable();
				String selectTitle = String.format("select title, pubdate from oc_content where id ='%s'", id_content);

				List<IDto> recordList = pm.query(selectTitle, "");

				if (recordList.size() == 1) {

					IDto iDto = pm.query(selectTitle).get(0);
					r.put("title", iDto.get("title"));
					r.put("pubdate", iDto.get("pubdate"));
					r.put("id", code);
					r.put("tag", tag);
					recordsList.add(r);
				}

			}

		}

		playlist.put("id", "playlist");
		playlist.put("playlist", recordsList);

		return playlist;
	}

	/**
	 * Only checks that the domain exists; the keyword page is returned as getKeywordPage built it.
	 */
	public List keywordPlaylist(String domainName, String idAccount, String tag, String keyword, Integer page) {

		String id_domain = getIdDomainByNameOrNull(domainName);

		if (null == id_domain) {
			// return an empty playlist
			return new ArrayList<>();
		}

		return getKeywordPage(keyword, page);
	}

	private String getIdDomainByNameOrNull(String domainName) {
		try {
			String selectDomainId = "select id as id_domain from oc_domain where name=?";
			return pm.query(selectDomainId, List.of(domainName)).get(0).get("id_domain").toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Next is shown while page < maxPage+1: with 25 rows (maxPage 1) page 0 gets next, page 1 both
	 * links, page 2 only previous. The tag is HTML-escaped before going into the href.
	 */
	public static String simpleNavigation(String tag, Integer page) {
		StringBuffer b = new StringBuffer();
		int maxPage = maxPagePerTag.get(tag);

		b.append("<br/><center>");
		if (page > 0) {
			b.append("<a href=\"").append("/" + StringEscapeUtils.escapeHtml4(tag) + "?page=").append(page - 1).append("\" title=\"previous\" ")
					.append("accesskey=\"p\">").append("<i class=\"fa fa-arrow-left\"></i>").append("</a> ");
		}
		if (page < maxPage + 1) {
			b.append("<a href=\"").append("/" + StringEscapeUtils.escapeHtml4(tag) + "?page=").append(page + 1).append("\" title=\"next\" ")
					.append("accesskey=\"n\">").append("<i class=\"fa fa-arrow-right\"></i>").append("</a> ");
		}
		b.append("</center>");

		return b.toString();
	}

	/**
	 * Same rules as simpleNavigation under /keyword/, using the shared #keywords maximum.
	 */
	public static String simpleKeywordNavigation(String keyword, Integer page) {
		StringBuffer b = new StringBuffer();
		int maxPage = maxPageKeywordPerTag.get("#keywords");

		b.append("<br/><center>");
		if (page > 0) {
			b.append("<a href=\"").append("/keyword/" + StringEscapeUtils.escapeHtml4(keyword) + "?page=").append(page - 1)
					.append("\" title=\"previous\" ").append("accesskey=\"p\">")
					.append("<i class=\"fa fa-arrow-left\"></i>").append("</a> ");
		}
		if (page < maxPage + 1) {
			b.append("<a href=\"").append("/keyword/" + StringEscapeUtils.escapeHtml4(keyword) + "?page=").append(page + 1)
					.append("\" title=\"next\" ").append("accesskey=\"n\">")
					.append("<i class=\"fa fa-arrow-right\"></i>").append("</a> ");
		}
		b.append("</center>");

		return b.toString();
	}
}
