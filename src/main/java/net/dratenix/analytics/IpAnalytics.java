/*
 * Looks up an IP address through a LocateIpProxy on localhost port 2000 and inserts the answer as
 * a geo_address row through the shared persistence manager. The single instance creates the proxy
 * on its first call and reuses it afterwards. Every exception, from the lookup or the insert, is
 * logged with the address and swallowed, so callers never see one.
 */
package net.dratenix.analytics;

import net.dratenix.geoip.protobuf.LocateIpResponse;
import net.dratenix.geoip.rpc.client.LocateIpProxy;
import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.dto.Dto;

import org.apache.log4j.Logger;

/**
 * Places client addresses through the LocateIp service and keeps them in geo_address.
 */
public class IpAnalytics {

    public static final IpAnalytics INSTANCE = new IpAnalytics();

    private static Logger log = Logger.getLogger("IpAnalytics");
    private static BackendPersistenceManager pm = AppContext.persistenceManager();

    private LocateIpProxy proxy;

    private IpAnalytics() {
    }

    /**
     * An address that the service cannot place leaves no row.
     */
    public void saveGeolocation(String ip) {
        try {
            if (null == proxy) {
                // Created on the first call and kept for all later ones.
                proxy = new LocateIpProxy("localhost", 2000);
            }
            LocateIpResponse location = proxy.locateCountryCode(ip);
            // An empty country code is treated as no result, so nothing is inserted.
            if (location.getCountryCode().isEmpty()) {
                log.debug("no location for " + ip);
                return;
            }
            Dto geo = Dto.of("geo_address");
            geo.put("ip", ip);
            geo.put("country", location.getCountryCode());
            geo.put("city", location.getCity());
            geo.put("postal", location.getCap());
            // loc joins latitude and longitude with a comma, e.g. 45.4,9.2.
            geo.put("loc", location.getLatitude() + "," + location.getLongitude());
            geo.put("region", location.getContinent());
            pm.insert(geo);
        } catch (Exception e) {
            log.error("Cannot locate " + ip + ": " + e.getMessage());
        }
    }
}
