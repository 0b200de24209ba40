/*
 * Writes and deletes published content: a write inserts an oc_content row and an oc_tag row linked
 * by a new content UUID, and a delete removes both for rows owned by the given account.
 */
package net.dratenix.nojs.services.joc;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

import org.apache.log4j.Logger;

public class DataWriterService {
	private static BackendPersistenceManager pm = AppContext.persistenceManager();

	private static Logger log = Logger.getLogger("DataWriterService");

	public static final DataWriterService INSTANCE = new DataWriterService();

	private DataWriterService() {
	}

	/**
	 * Expects tag, code, title, content and domain keys in item. A domain not matching exactly one
	 * oc_domain row leaves id_domain empty, so readers that compare domain ids never list the tag.
	 * Any exception is logged and an empty string returned; a missing domain key, for instance,
	 * makes List.of throw before anything is inserted.
	 */
	public String writeContent(Hashtable<String, String> item, String id_owner) {
		String result = "";

		try {

			String contentId = UUID.randomUUID().toString();
			String tag = item.get("tag");
			String code = item.get("code");
			String title = item.get("title");
			String content = item.get("content");
			String domain = item.get("domain");

			String id_domain = "";

			List<IDto> domains = pm.query("select id as id_domain from oc_domain where name=?", List.of(domain));
			if (domains.size() == 1) {
				id_domain = domains.get(0).get("id_domain").toString();
			}

			Dto contentDto = Dto.of("oc_content");
			contentDto.put("id", contentId);
			contentDto.put("id_owner", id_owner);
			contentDto.put("title", title);
			contentDto.put("content", content);
			contentDto.put("pubdate", TimeUtils.epochString());

			pm.insert(contentDto);

			String tagId = UUID.randomUUID().toString();

			Dto tagDto = Dto.of("oc_tag");
			tagDto.put("id", tagId);
			tagDto.put("id_content", contentId);
			tagDto.put("id_domain", id_domain);
			tagDto.put("code", code);
			tagDto.put("tag", tag);
			tagDto.put("pubdate", TimeUtils.epochString());

			pm.insert(tagDto);

			result = "Item created : " + item + "\n";

		} catch (Exception e) {
			log.error("" + e);
		}

		return result;
	}

	/**
	 * Removes each tag with this code whose content belongs to idAccount, together with that
	 * content; rows of other owners stay.
	 */
	public void deleteContent(String code, String idAccount) {
		List<IDto> contentIds = pm.query("select id, id_content from oc_tag where code=?", List.of(code));

		for (IDto dto : contentIds) {
			List<IDto> ownRecords = pm.query("select id from oc_content where id='%s' and id_owner ='%s'",
					dto.get("id_content"), idAccount);
			if (ownRecords.size() == 1) {
				pm.execute("delete from oc_content where id='%s' and id_owner ='%s'", dto.get("id_content"), idAccount);
				pm.execute("delete from oc_tag where id='%s'", dto.get("id"));
			}
		}

	}

}
