/*
 * Derives per-day traffic tables from request_log. createDailyStats runs the steps in a required
 * order. First, calculateDailyUsers counts distinct forwarded addresses into daily_users. Through
 * processDailyAddresses, it also rewrites that day's daily_address rows and fills in missing
 * geolocations. calculateDailyVisits and calculateDailyPage then read daily_address, so they must
 * run after it, writing per-address page counts and per-page hit counts. The public read methods
 * return the top entries of those tables, optionally enriched with geo_address data, and all
 * methods share one static persistence manager.
 */
package net.dratenix.nojs.telemetry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.dratenix.analytics.IpAnalytics;
import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.pages.sorting.SortByKey;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

import org.apache.log4j.Logger;

public class DailyAnalytics {
  private static Logger log = Logger.getLogger("DailyAnalytics");

  public static DailyAnalytics INSTANCE = new DailyAnalytics();

  /**
   * Fetched once when the class loads and shared by the static and instance methods.
   */
  private static BackendPersistenceManager pm = AppContext.persistenceManager();

  private DailyAnalytics() {
  }

  /**
   * Reads every request_log row and keeps only those whose business date equals day, counting hits
   * per forwarded address. A null address is counted as "unknown". For example, addresses A, A, B
   * on that day give {A:2, B:1}, and "2" is returned.
   */
  private static String calculateDailyUsers(String day) {
    List<IDto> rawList = pm.query("select created, forwardfor from request_log");

    HashMap<String, Integer> map = new HashMap<>();

    for (IDto dto : rawList) {
      String bizDate = TimeUtils.bizDateFromCassandraUtc(dto.get("created"));
      String ip = dto.get("forwardfor");
      if (day.equals(bizDate)) {
        if (ip == null) {
          ip = "unknown";
        }
        if (map.containsKey(ip)) {
          map.put(ip, 1 + map.get(ip));
        } else {
          map.put(ip, 1);
        }
      }
    }
    // The count of distinct addresses. The same map is passed on, so daily_address is rebuilt for
    // exactly these addresses.
    String dailyUsers = String.valueOf(map.keySet().size());
    // side effect:
    pm.execute("insert into daily_users(day,nusers) values('%s','%s')", day, dailyUsers);
    // side effect2:
    processDailyAddresses(day, map);
    return dailyUsers;
  }

  /*
   * ip, nhits
   */
  private static void calculateDailyVisits(String day) {
    // Counts the day's daily_address rows per address, that is, the pages each address requested.
    // Rows with an empty ip are skipped.
    List<IDto> rawList = pm.query("select day, ip from daily_address where day='%s';", day);

    HashMap<String, Integer> map = new HashMap<>();
    for (IDto dto : rawList) {
      String ip = dto.get("ip");
      if (!ip.equals("")) {
        if (map.containsKey(ip)) {
          map.put(ip, 1 + map.get(ip));
        } else {
          map.put(ip, 1);
        }
      }
    }

    for (String ip : map.keySet()) {
      String id = day + ":" + ip;
      Dto visit = Dto.of("daily_visits");
      visit.put("id", id);
      visit.put("day", day);
      visit.put("ip", ip);
      visit.put("npages", "" + map.get(ip));
      pm.insert(visit);
    }
  }

  /**
   * Sorts the day's visits by npages, highest first, and returns the first size entries. When size
   * is not below the count, the whole list comes back. subList returns a view of the query result.
   */
  public List<IDto> getClientIpWithHighesthits(String day, int size) {
    List<IDto> hits =
        pm.query("select id,ip,npages,day from daily_visits where day='%s'", day);
    Collections.sort(hits, new SortByKey("npages", Direction.DESCENDING));
    return size < hits.size() ? hits.subList(0, size) : hits;
  }

  /**
   * Keeps only top entries with a non-empty ip and a geo_address row. Others are dropped, and a
   * missing geo row is recorded as a "geoip:not:found" metric. The result can therefore be shorter
   * than size.
   */
  public List<IDto> clientsWithHigestHits(String day, int size) {
    List<IDto> clients = getClientIpWithHighesthits(day, size);

    List<IDto> enrichedIps = new ArrayList<>(clients.size());

    for (IDto dto : clients) {
      if (null != dto.get("ip") && !"".equals(dto.get("ip"))) {
        String ip = dto.get("ip");
        List<IDto> list = pm.query(
            "select ip,city,country,hostname,loc,org,postal,region,timezone from geo_address where ip=?", List.of(ip));

        if (!list.isEmpty()) {
          IDto geoIp = list.get(0);
          // Copies the visit's count and day onto the geo row, so each returned row holds location
          // and traffic together.
          geoIp.put("npages", dto.get("npages"));
          geoIp.put("day", dto.get("day"));
          enrichedIps.add(geoIp);
        } else {
          Telemetry.INSTANCE.metric("geoip:not:found", ip);
        }
      }
    }
    return enrichedIps;
  }

  /**
   * Same top-N selection as for visits, over daily_page ordered by nhits.
   */
  public List<IDto> mostVisitedPages(String day, int size) {
    List<IDto> pages = pm.query("select id, day, nhits, page from daily_page where day='%s'", day);
    Collections.sort(pages, new SortByKey("nhits", Direction.DESCENDING));
    return size < pages.size() ? pages.subList(0, size) : pages;
  }

  /**
   * Counts the day's daily_address rows per page and writes one daily_page row for each page, with
   * id "day:page".
   */
  private static void calculateDailyPage(String day) {
    List<IDto> rawList = pm.query("select ip, page, day from daily_address where day='%s';", day);

    HashMap<String, Integer> map = new HashMap<>();
    for (IDto dto : rawList) {
      String page = dto.get("page");
      if (map.containsKey(page)) {
        map.put(page, 1 + map.get(page));
      } else {
        map.put(page, 1);
      }
    }

    for (String page : map.keySet()) {
      String id = day + ":" + page;
      Dto dailyPage = Dto.of("daily_page");
      dailyPage.put("id", id);
      dailyPage.put("nhits", "" + map.get(page));
      dailyPage.put("page", page);
      dailyPage.put("day", day);
      pm.insert(dailyPage);
    }
  }

  /**
   * First deletes the day's daily_address rows one id at a time. Then, for each counted address,
   * it re-reads that address's requests and inserts one daily_address row with a random id for
   * each request dated on day.
   */
  private static void processDailyAddresses(String day, HashMap<String, Integer> map) {
    // Drop the day
    List<IDto> l = pm.query("select id from daily_address where day='%s'", day);
    for (IDto dto : l) {
      pm.execute("delete from daily_address where id='%s'", dto.get("id"));
    }

    // populate
    List<IDto> ipHits;
    for (String ip : map.keySet()) {
      // The query returns the address's requests from every date; the date filter below picks the
      // day's requests.
      ipHits = pm.query("select * from request_log where forwardfor=?", List.of(ip));
      for (IDto dto : ipHits) {
        String bizDate = TimeUtils.bizDateFromCassandraUtc(dto.get("created"));
        if (day.equals(bizDate)) {
          if (null != ipHits) {
            String page = dto.get("urlname");
            Dto address = Dto.of("daily_address");
            address.put("id", UUID.randomUUID().toString());
            address.put("day", day);
            address.put("ip", ip);
            address.put("page", page);
            address.put("tstamp", dto.get("created"));
            // A failed insert is logged and skipped, so the remaining requests are still written.
            try {
              pm.insert(address);
            } catch (Exception e) {
              log.error(e.getMessage() + "running: [insert into daily_address(id,day,ip,page,tstamp)]");
            }
          }
        }
      }
      // fill data if needed
      if (pm.query("select city from geo_address where ip =?", List.of(ip)).size() == 0) {
        IpAnalytics.INSTANCE.saveGeolocation(ip);
      }
    }
  }

  /**
   * Same deletion as at the start of processDailyAddresses, here run directly by createDailyStats.
   */
  private void deleteDailyAddress(String day) {
    List<IDto> dayRecords = pm.query("select id from daily_address where day='%s'", day);
    for (IDto dto : dayRecords) {
      pm.execute("delete from daily_address where id='%s'", dto.get("id"));
    }
  }

  /**
   * nusers is compared as the string "0". Only days with zero users are removed.
   */
  public void deleteZeroesOnDailyUsers() {
    List<IDto> dayRecords = pm.query("select  day, nusers from daily_users", "");
    for (IDto dto : dayRecords) {
      if (dto.get("nusers").equals("0")) {
        pm.execute("delete from daily_users where day='%s'", dto.get("day"));
      }
    }
  }

  // deletes the contents tagged as secret whose code is empty, together with their tags
  public void deleteAllSecrets() {
    List<IDto> allRecords =
        pm.query("select id, code, id_content from oc_tag where tag='%s'", "secret");
    for (IDto dto : allRecords) {
      if (dto.get("code").equals("")) {
        pm.execute("delete from oc_content where id='%s'", dto.get("id_content"));
        pm.execute("delete from oc_tag where id='%s'", dto.get("id"));
      }
    }
  }


  // grand operator for the daily calculator
  public String createDailyStats(String day) {
    // The order matters: visits and pages are computed from the daily_address rows that
    // calculateDailyUsers writes. The returned value is that day's distinct-address count.
    deleteDailyAddress(day);
    String dailyUsers = calculateDailyUsers(day);
    calculateDailyVisits(day);
    calculateDailyPage(day);
    return dailyUsers;
  }
}
