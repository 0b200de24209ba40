/*
 * Holds the route names of each domain, with their descriptions and summaries, read from the
 * database. Instances are cached in a static map keyed by domain id and built once per id, so
 * later route changes are not seen by a domain that is already cached.
 */
package net.dratenix.nojs.pages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

public class Route {

	public final String idDomain;
	private static BackendPersistenceManager pm = AppContext.persistenceManager();
	private static final Map<String, Route> instance = new ConcurrentHashMap<>();
	
	private final Map<String, String> descriptionMap = new HashMap<>();
	private final Map<String, String> summaryMap = new HashMap<>();
	private final List<String> list = new ArrayList<>();
	
	public static final Route from(String hostname) {
		
		// The host must match exactly one domain row; no match or several matches raise
		// IllegalStateException. This query runs on every call, even when the routes are already
		// cached.
		List<IDto> domain = pm.query("select id from oc_domain where name=?", List.of(hostname));
		if(null!=domain && domain.size()==1) {
			String id = domain.get(0).get("id");
			return instance.computeIfAbsent(id, (k) -> new Route(id));
		} 
		
		throw new IllegalStateException("Route not configured for domain:"+hostname);
	}
	
	public static final Route withDomainId(String idDomain) {
		return instance.computeIfAbsent(idDomain, (k) -> new Route(idDomain));
	}

	private Route(String idDomain) {
		
		this.idDomain = idDomain;
		// A route name returned twice appears twice in the list, while the maps keep its last
		// description and summary.
		List<IDto> routes = pm.query("select id,name,description,summary from oc_route where id_domain='%s'", idDomain);

		for (IDto dto : routes) {
			list.add(dto.get("name"));
			descriptionMap.put(dto.get("name"), dto.get("description"));
			summaryMap.put(dto.get("name"), dto.get("summary"));
		}
	}

	public String description(String path) {
		return instance.get(idDomain).descriptionMap.get(path);
	}
	
	public String summary(String path) {
		return instance.get(idDomain).summaryMap.get(path);
	}
	
	/**
	 * Returns the cached list itself rather than a copy, so every caller for this domain shares
	 * it.
	 */
	public List<String> values() {
		return instance.get(idDomain).list;
	}
	
	public boolean allows(String topic) {
		return instance.get(idDomain).list.contains(topic);
	}
	
}
