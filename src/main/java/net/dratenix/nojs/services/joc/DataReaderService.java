/*
 * Reads published content and tag listings through the shared persistence manager. Listing methods
 * resolve a domain name to its id, select oc_tag rows by tag, keep rows of that domain and turn
 * each matching oc_content row into a Hashtable entry with an HTML summary; the last-N methods
 * sort and cut those lists. Single-item lookups build a domain:code key, consult a static
 * ConcurrentHashMap under that key and otherwise find the content through oc_tag.
 */
package net.dratenix.nojs.services.joc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.pages.sorting.SortByPubDateHash;
import net.dratenix.nojs.services.MarkDownService;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

import org.apache.log4j.Logger;

public class DataReaderService {
	private static final int SUMMARY_LENGTH = 512;
	public final static String CDATA_BEGIN = "<![CDATA[";
	public final static String CDATA_END = "]]>";
	public final static String CACHE_KEY_SEPARATOR = ":";

	private static Logger log = Logger.getLogger("DataReaderService");

	/**
	 * Taken from AppContext while INSTANCE is built during class initialisation, so the
	 * persistence manager must be ready before this class is first used.
	 */
	private BackendPersistenceManager pm = AppContext.persistenceManager();

	public static final DataReaderService INSTANCE = new DataReaderService();

	private static final int RESULTS_PER_PAGE = 10;

	/**
	 * Assigned in the constructor, which runs when INSTANCE is initialised; because this
	 * declaration has no initializer of its own, that map is not replaced afterwards.
	 */
	private static ConcurrentHashMap<String, Dto> cachedContent;

	private DataReaderService() {
		cachedContent = new ConcurrentHashMap<>();
	}

	/**
	 * Matches oc_tag rows on tag, then on id_domain, and reads each content id with an id_owner
	 * condition, so content of other accounts drops out. An unknown domain returns a Hashtable
	 * with no keys; a known one always gets id and playlist keys, the list possibly empty.
	 */
	public Hashtable getPlaylistSameDomain(String domainName, String idAccount, String tag) {
		Hashtable playlist = new Hashtable();

		String id_domain = getIdDomainByNameOrNull(domainName);

		if (null == id_domain) {
			// return an empty playlist
			return playlist;
		}

		String q = "select id_content, id_domain, code from oc_tag where tag=?";
		List<IDto> contents = pm.query(q, List.of(tag));

		List<Object> recordsList = new ArrayList<>();

		for (IDto dto : contents) {

			if (id_domain.equals(dto.get("id_domain"))) {

				String id_content = dto.get("id_content").toString();
				String code = dto.get("code").toString();

				Hashtable r = new Hashtable();
				String selectTitle = String.format(
						"select title, pubdate, content from oc_content where id ='%s' and id_owner='%s'", id_content,
						idAccount);

				// Only a content id that resolves to exactly one oc_content row yields an entry;
				// its id field holds the tag code, not the content id.
				List<IDto> recordList = pm.query(selectTitle, "");

				if (recordList.size() == 1) {

					IDto iDto = pm.query(selectTitle).get(0);
					r.put("title", iDto.get("title"));
					r.put("pubdate", iDto.get("pubdate"));
					r.put("id", code);
					r.put("summary", makeSummary(iDto.get("content")));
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
	 * Same flow as getPlaylistSameDomain without the owner condition, so content of every account
	 * for the tag and domain is listed.
	 */
	public Hashtable getPlaylistRss(String domainName, String tag) {
		Hashtable playlist = new Hashtable();

		String id_domain = getIdDomainByNameOrNull(domainName);

		if (null == id_domain) {
			// return an empty playlist
			return playlist;
		}

		String q = "select id_content, id_domain, code from oc_tag where tag=?";
		List<IDto> contents = pm.query(q, List.of(tag));

		List<Object> recordsList = new ArrayList<>();

		for (IDto dto : contents) {

			if (id_domain.equals(dto.get("id_domain"))) {

				String id_content = dto.get("id_content").toString();
				String code = dto.get("code").toString();

				Hashtable r = new Hashtable();
				String selectTitle = String.format("select title, pubdate, content from oc_content where id ='%s'",
						id_content);

				List<IDto> recordList = pm.query(selectTitle, "");

				if (recordList.size() == 1) {

					IDto iDto = pm.query(selectTitle).get(0);
					r.put("title", iDto.get("title"));
					r.put("pubdate", iDto.get("pubdate"));
					r.put("id", code);
					r.put("summary", makeSummary(iDto.get("content")));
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
	 * Stored content is Base64; it is decoded as UTF-8, rendered from Markdown to HTML and cut to
	 * SUMMARY_LENGTH characters. For example 900 characters of HTML give the first 512, while 300
	 * come back whole; null gives an empty string.
	 */
	public String makeSummary(String encoded) {
		if (null == encoded) {
			return "";
		}

		String content = MarkDownService.INSTANCE.toHtml(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));

		return content.length() <= SUMMARY_LENGTH ? content : content.substring(0, SUMMARY_LENGTH);
	}

	/**
	 * Walks every oc_tag row and keeps title and code for each content id matching exactly one
	 * oc_content row.
	 */
	public Hashtable getAnyPlaylist(String domainName, String idAccount) {

		String id_domain = getIdDomainByNameOrNull(domainName);

		String selectIdContentCodePair = "select id_content, code from oc_tag";
		List<IDto> contents = pm.query(selectIdContentCodePair);

		Hashtable playlist = new Hashtable();
		List<Hashtable> recordsList = new ArrayList<>();
		for (IDto dto : contents) {

			String id_content = dto.get("id_content").toString();
			String code = dto.get("code").toString();

			Hashtable record = new Hashtable();
			String selectTitle = String.format("select title as title from oc_content where id ='%s'", id_content);

			List<IDto> recordList = pm.query(selectTitle, "");

			if (recordList.size() == 1) {
				String title = pm.query(selectTitle).get(0).get("title").toString();
				record.put("title", title);
				record.put("id", code);

				recordsList.add(record);
			}
		}

		playlist.put("id", "playlist");
		playlist.put("playlist", recordsList);

		return playlist;
	}

	/**
	 * Sorts by pubdate in the given direction and returns at most n entries: with 15 entries and n
	 * = 10 the first 10 come back as a subList view, with 4 entries all 4. An unknown domain
	 * leaves no playlist key, so the cast list is null and sorting throws NullPointerException.
	 */
	public List getLastNByTopicRss(String domainName, String routeName, Direction direction, int n) {
		List playlist = (List) INSTANCE.getPlaylistRss(domainName, routeName).get("playlist");
		Collections.sort(playlist, new SortByPubDateHash(direction));

		return playlist.size() >= n ? playlist.subList(0, n) : playlist;
	}

	/**
	 * The route name serves as the tag, and only idAccount's content is ranked.
	 */
	public List getLastNByTopic(String domainName, String routeName, String idAccount, Direction direction, int n) {
		List playlist = (List) INSTANCE.getPlaylistSameDomain(domainName, idAccount, routeName).get("playlist");
		Collections.sort(playlist, new SortByPubDateHash(direction));

		return playlist.size() >= n ? playlist.subList(0, n) : playlist;
	}

	public IDto retrieveBlogContent(String domainName, String code) {
		return retrieveContent(domainName, code, "blog");
	}

	/**
	 * On a cache miss the first oc_tag row with this code gives the content id, which must belong
	 * to idAccount or IllegalAccessError is thrown; a code with no oc_tag row makes get(0) fail.
	 */
	public IDto retrieveAnyContent(String domainName, String code, String idAccount) {
		IDto dto = null;
		String keyCache = calculateKeyCache(domainName, code);

		log.debug("CacheKey:" + keyCache);

		if (cachedContent.containsKey(keyCache)) {
			log.debug("CacheKey:PRESENT");

			dto = cachedContent.get(keyCache);

		} else {
			log.debug("CacheKey:NOT_PRESENT");

			String id_domain = getIdDomainByNameOrNull(domainName);

			String selectIdContent = "select id_content as id_content from oc_tag where code=?";

			String id_content = pm.query(selectIdContent, List.of(code)).get(0).get("id_content").toString();

			String selectContent = String.format("select * from oc_content where id='%s' and id_owner='%s'", id_content,
					idAccount);
			List<IDto> ownContent = pm.query(selectContent);

			if (ownContent.size() < 1) {
				throw new IllegalAccessError("No Content for id_Account");
			}

			dto = ownContent.get(0);

			cachedContent.computeIfAbsent(keyCache, k -> cachedContent.get(k));

		}

		return dto;
	}

	/**
	 * Index rows with another tag are skipped, as are keyword ids with no oc_keyword row; no index
	 * rows give an empty list.
	 */
	public List<String> getKeywordsByContentId(String tag, String id_content) {
		List<IDto> keywords = pm.query("select id_keyword,tag from oc_content_index where id_content ='%s'",
				id_content);
		if (keywords.isEmpty()) {
			return new ArrayList<>();
		}
		ArrayList<String> retList = new ArrayList<String>();
		for (IDto k : keywords) {
			if (tag.equals(k.get("tag"))) {
				List<IDto> keywordCodes = pm.query("select code from oc_keyword where id='%s'", k.get("id_keyword"));
				if (!keywordCodes.isEmpty()){
				retList.add(keywordCodes.get(0).get("code"));
				}
			}
		}
		return retList;
	}

	/**
	 * On a cache miss the first oc_tag row sharing the code with both the same tag and the same
	 * domain id selects the oc_content row. If none matches, including an unknown domain where
	 * idDomain is null, the result is null and the AsString helpers below throw
	 * NullPointerException.
	 */
	public IDto retrieveContent(String domainName, String code, String tag) {
		IDto dto = null;
		String keyCache = calculateKeyCache(domainName, code);

		log.debug("CacheKey:" + keyCache);

		log.debug("tag/route:" + tag);
		if (cachedContent.containsKey(keyCache)) {
			log.debug("CacheKey:PRESENT");

			dto = cachedContent.get(keyCache);

		} else {
			log.debug("CacheKey:NOT_PRESENT");

			String idDomain = getIdDomainByNameOrNull(domainName);

			String selectIdContent = "select tag, id_content, id_domain from oc_tag where code=?";

			List<IDto> contentsWithSameCode = pm.query(selectIdContent, List.of(code));

			for (IDto content : contentsWithSameCode) {
				if ((content.get("tag").equals(tag)) && (content.get("id_domain").equals(idDomain))) {
					String id_content = content.get("id_content");
					String selectContent = String.format("select * from oc_content where id='%s'", id_content);
					dto = pm.query(selectContent).get(0);
					break;
				}
			}
			cachedContent.computeIfAbsent(keyCache, k -> cachedContent.get(k));

		} 
		return dto;
	}

	public String retrieveBlogContentAsString(String domainName, String code) {
		return retrieveContent(domainName, code, "blog").get("content");
	}

	public String retrieveContentAsString(String route, String domainName, String code) {
		return retrieveContent(domainName, code, route).get("content");
	}

	public String retrieveTitleAsString(String route, String domainName, String code) {
		return retrieveContent(domainName, code, route).get("title");
	}

	/**
	 * Returns the id column of the oc_content row, not the tag code.
	 */
	public String retrieveContentId(String route, String domainName, String code) {
		return retrieveContent(domainName, code, route).get("id");
	}

	/**
	 * Uses the first matching row; any exception, including an empty result, becomes null, which
	 * callers treat as an unknown domain.
	 */
	private String getIdDomainByNameOrNull(String domainName) {
		try {
			String selectDomainId = "select id as id_domain from oc_domain where name=?";
			return pm.query(selectDomainId, List.of(domainName)).get(0).get("id_domain").toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Domain d1 and code intro give d1:intro; a null domain gives just intro. Tag and account are
	 * not part of the key.
	 */
	private String calculateKeyCache(String domainName, String code) {
		return null == domainName ? new StringBuilder().append(code).toString()
				: new StringBuilder().append(domainName).append(CACHE_KEY_SEPARATOR).append(code).toString();
	}
}
