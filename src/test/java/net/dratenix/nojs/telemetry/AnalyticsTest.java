/*
 * Feeds request data into the database and checks the analytics built from it: the maintenance run
 * in a separate JVM, the API daily action, the IP geolocation proxy and the device analytics. The
 * helper request writes a matching request_log and telemetry row, and results are checked by
 * querying the tables those jobs fill and the mail they send. Place names asserted here come from
 * the geolocation service that the proxy calls on localhost:2000.
 */
package net.dratenix.nojs.telemetry;

import static net.dratenix.nojs.RunningProgram.API;
import static net.dratenix.nojs.RunningProgram.CN;
import static net.dratenix.nojs.RunningProgram.WEB;
import static net.dratenix.nojs.RunningProgram.get;
import static net.dratenix.nojs.RunningProgram.mailsTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dratenix.analytics.IpAnalytics;
import net.dratenix.geoip.rpc.client.LocateIpProxy;
import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnalyticsTest {

    /**
     * Instance field, set when JUnit creates the test instance, which happens after the static
     * start has run.
     */
    private final BackendPersistenceManager pm = AppContext.persistenceManager();

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.started();
    }

    /**
     * Writes one request_log row with created as a SQL timestamp string and one telemetry row with
     * created as epoch milliseconds, both for the same address; ip and agent may be null.
     */
    private void request(Instant when, String ip, String page, String agent) {
        Dto log = Dto.of("request_log");
        log.put("id", UUID.randomUUID().toString());
        log.put("forwardfor", ip);
        log.put("urlname", page);
        log.put("created", new Timestamp(when.toEpochMilli()).toString());
        pm.insert(log);
        Dto telemetry = Dto.of("telemetry");
        telemetry.put("id", UUID.randomUUID().toString());
        telemetry.put("metric_name", "request");
        telemetry.put("hostname", "localhost");
        telemetry.put("user_agent", agent);
        telemetry.put("forwardfor", ip);
        telemetry.put("created", "" + when.toEpochMilli());
        pm.insert(telemetry);
    }

    /**
     * Returns the named column of each row from a parameterised query.
     */
    private List<String> column(String column, String query, String... params) {
        return pm.query(query, List.of(params)).stream().map(dto -> dto.get(column)).collect(Collectors.toList());
    }

    @Test
    void maintenanceReportsYesterdaysVisitorsPlacesPagesAndDevices() throws Exception {
        Instant yesterday = Instant.now().minus(1, ChronoUnit.DAYS);
        String day = TimeUtils.bizPrevDay();
        String agent = "Maintenance-" + UUID.randomUUID();
        request(yesterday, "203.0.113.5", "/about", agent);
        request(yesterday, "203.0.113.5", "/about", agent);
        request(yesterday, "203.0.113.5", "/tos", agent);
        int reports = mailsTo("admin@mail.example").size();

        // Runs the packaged jar as its own process, so target/nojs.jar must be built first; its
        // output goes to target/maintenance.log.
        Process maintenance = new ProcessBuilder("java", "-jar", "target/nojs.jar", "maintenance").redirectErrorStream(true)
                .redirectOutput(new java.io.File("target/maintenance.log")).start();
        assertEquals(0, maintenance.waitFor());

        assertTrue(Integer.parseInt(pm.query("select nusers from daily_users where day=?", List.of(day)).get(0).get("nusers")) >= 1);
        List<IDto> visits = pm.query("select ip, npages from daily_visits where day=?", List.of(day));
        // npages counts requests, not distinct pages: three requests over /about and /tos give 3.
        assertTrue(visits.stream().anyMatch(v -> "203.0.113.5".equals(v.get("ip")) && "3".equals(v.get("npages"))), visits.toString());
        assertEquals("Tokyo", pm.query("select city from geo_address where ip=?", List.of("203.0.113.5")).get(0).get("city"));
        assertTrue(column("created", "select created from device_recon where ip=?", "203.0.113.5").contains(day));

        String report = mailsTo("admin@mail.example").get(reports);
        // A report line holds, tab-separated, the ip, the page count, country code, city,
        // coordinates, cap and continent.
        assertTrue(report.contains("Users for " + day) && report.contains("203.0.113.5\t3\tJP\tTokyo\t35.6762,139.6503\t100-0001\tAS"), report);
        assertTrue(report.contains("page: [/about]"), report);
    }

    @Test
    void theApiComputesTheStatsOfADayFromTheLoggedRequests() throws Exception {
        // Two real page hits from a documentation-range address, recorded by the request log.
        for (int i = 0; i < 2; i++) {
            get(WEB + "/about", "X-Forwarded-For", "198.51.100.30");
        }
        String today = TimeUtils.bizDate(Instant.now());
        // The daily action runs twice, and the count of one below shows that the rerun does not
        // duplicate the visit row.
        for (int i = 0; i < 2; i++) {
            assertTrue(get(API + "/action/daily/" + today, "x-ssl-client-cn", CN).body().contains("Created daily stats for day:" + today));
        }
        List<IDto> visits = pm.query("select ip, npages from daily_visits where day=?", List.of(today));
        assertEquals(1, visits.stream().filter(v -> "198.51.100.30".equals(v.get("ip"))).count(), visits.toString());
        // At least the two hits above.
        assertTrue(visits.stream().anyMatch(v -> "198.51.100.30".equals(v.get("ip")) && Integer.parseInt(v.get("npages")) >= 2), visits.toString());
        assertEquals("Berlin", pm.query("select city from geo_address where ip=?", List.of("198.51.100.30")).get(0).get("city"));
    }

    @Test
    void locateIpPlacesKnownAddressesOnly() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            LocateIpProxy.main(new String[] {"192.0.2.10"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("city: \"Rome\""), printed.toString());
        // An address the service does not place comes back with an empty city rather than an
        // error.
        assertEquals("", new LocateIpProxy("localhost", 2000).locateCountryCode("10.1.2.3").getCity());

        IpAnalytics.INSTANCE.saveGeolocation("10.1.2.3");
        // No geo_address row is saved for such an address.
        assertTrue(pm.query("select city from geo_address where ip=?", List.of("10.1.2.3")).isEmpty());
    }

    @Test
    void deviceAnalyticsKeepsTheIdOfAKnownDevice() throws Exception {
        // A fixed past instant keeps these rows apart from today's traffic.
        Instant when = Instant.parse("2020-01-02T12:00:00Z");
        String day = TimeUtils.bizDate(when);
        String agent = "Device-" + UUID.randomUUID();
        request(when, "203.0.113.7", "/", agent);
        // The same agent from a second address, then a different agent, then a row with no address
        // or agent that the job must get past.
        request(when.plusSeconds(60), "203.0.200.8", "/", agent);
        request(when.plusSeconds(120), "198.51.100.77", "/", "Other-" + agent);
        request(when.plusSeconds(180), null, "/", null);

        DeviceAnalytics.main(new String[] {day});

        String hash = DeviceAnalytics.INSTANCE.sha256(agent);
        List<String> ids = column("id", "select id from device_recon where user_hash=?", hash);
        // Both rows for the first agent's hash share one device id, even though their addresses
        // differ.
        assertEquals(2, ids.size());
        assertEquals(ids.get(0), ids.get(1));
        // fingerPrint with a null first argument gives null.
        assertEquals(null, DeviceAnalytics.INSTANCE.fingerPrint(null, hash));
        List<String> other = column("id", "select id from device_recon where user_hash=?", DeviceAnalytics.INSTANCE.sha256("Other-" + agent));
        assertEquals(1, other.size());
        assertTrue(!other.get(0).equals(ids.get(0)));
    }
}
