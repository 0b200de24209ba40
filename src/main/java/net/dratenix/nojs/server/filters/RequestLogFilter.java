/*
 * Before handing a request on, inserts two rows through the shared persistence manager. The
 * request_log row holds a random id, the forwarded-for address, the request URI and a timestamp.
 * The telemetry row holds metric_name request, the host, the user agent, the forwarded-for address
 * and TimeUtils.epochString. Both inserts run on the request thread, and a failed insert is logged
 * by the persistence manager without stopping the request.
 */
package net.dratenix.nojs.server.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.dto.Dto;

/**
 * Logs each request in request_log (DailyAnalytics) and as a "request" telemetry row
 * (DeviceAnalytics).
 */
public class RequestLogFilter implements Filter {

    private static BackendPersistenceManager pm = AppContext.persistenceManager();

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String forwardFor = request.getHeader("X-Forwarded-For");
        // A missing or empty X-Forwarded-For header is replaced by AppContext.UNKNOWN_IP in both
        // rows.
        if (null == forwardFor || forwardFor.isEmpty()) {
            forwardFor = AppContext.UNKNOWN_IP;
        }

        Dto requestLog = Dto.of("request_log");
        requestLog.put("id", UUID.randomUUID().toString());
        requestLog.put("forwardfor", forwardFor);
        requestLog.put("urlname", request.getRequestURI());
        // created is Timestamp.toString text in the form yyyy-mm-dd hh:mm:ss.fffffffff, in the JVM
        // zone; the telemetry row below uses TimeUtils.epochString instead.
        requestLog.put("created", new Timestamp(System.currentTimeMillis()).toString());
        pm.insert(requestLog);

        Dto telemetry = Dto.of("telemetry");
        telemetry.put("id", UUID.randomUUID().toString());
        telemetry.put("metric_name", "request");
        telemetry.put("hostname", request.getHeader("host"));
        telemetry.put("user_agent", request.getHeader("User-Agent"));
        telemetry.put("forwardfor", forwardFor);
        telemetry.put("created", TimeUtils.epochString());
        pm.insert(telemetry);

        // The chain runs only after both inserts return, so their time adds to every response.
        chain.doFilter(req, res);
    }
}
