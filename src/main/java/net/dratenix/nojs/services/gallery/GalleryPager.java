/*
 * Returns one page of an account's uploads in one domain, newest first, with ten rows per page. It
 * loads all of the owner's rows, filters them by domain in memory, sorts them, and then reloads
 * each row in the page by id with all columns.
 */
package net.dratenix.nojs.services.gallery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.pages.sorting.SortByTimestamp;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;

public class GalleryPager {
	private static final int RESULTS_PER_PAGE = 10;
	
	/**
	 * Instance of service
	 */
	static public final GalleryPager INSTANCE = new GalleryPager();

	/** Find the persistence manager instance  */
	private BackendPersistenceManager pm = AppContext.persistenceManager();
	/**
	 * Static and shared by every caller; it holds the last maxPage computed for each account id.
	 */
	private static Map<String,Integer> maxPagePerAccount = new HashMap<>();

	
	private GalleryPager() {}
	
	public List<IDto> getGalleryPage(Account account, Domain domain, Integer page) {
		return getPage("gal_upload", account, domain, page);
	}
	
	private List<IDto> getPage(String table, Account account, Domain domain, Integer page) {
		// A null page means the first page.
		if (null==page) page=0;
		List<IDto> unfilteredList = pm.query(String.format("select id, pubdate, id_domain from %s where id_owner='%s'",table,account.id));
		List<IDto> idList = new ArrayList<>();
		for (IDto item: unfilteredList) {
			if (item.get("id_domain").equals(domain.id))
				idList.add(item);
		}
		Collections.sort(idList, new SortByTimestamp(Direction.DESCENDING));
		
		int totalResults=idList.size();
		// For example, 25 items give 25/10-1 = 1, and fewer than 10 items give -1.
		int maxPage=(totalResults/RESULTS_PER_PAGE)-1;


		// Page 2 covers sorted indices 20 through 29.
		int minContentIndex=page*RESULTS_PER_PAGE;
		int maxContentIndex=page*RESULTS_PER_PAGE+RESULTS_PER_PAGE-1;

		maxPagePerAccount.put(account.id, maxPage);
		
		ArrayList<IDto> slice = new ArrayList<IDto>(RESULTS_PER_PAGE);
		for (int i=minContentIndex; i<=maxContentIndex; i++)
		{
			// Indices past the end are skipped, so the last page can be short and a page beyond it
			// comes back empty. A negative page makes idList.get throw.
			if (i<idList.size())
			{
				String id=idList.get(i).get("id");
				IDto dto = pm.query("select * from %s where id='%s'",table,id).get(0);
				// "#" records the row's absolute position in the sorted list.
				dto.put("#", ""+i);
				slice.add(dto);
			}
		}
		
		return slice;
	}

}
