/*
 * Builds RSS feeds for the site named by the request's Host header. One endpoint merges every
 * route of that host, and the other serves one route given as the topic. Records come from
 * DataReaderService, newest first and at most 25 per route. They are sorted by publication date,
 * turned into a header and entries by RssService, and written as XML with ROME's SyndFeedOutput. A
 * serialization failure is sent to telemetry and answered with 500.
 */
package net.dratenix.nojs.rest.web;

import com.rometools.rome.feed.synd.SyndFeedImpl;
import com.rometools.rome.io.SyndFeedOutput;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import net.dratenix.nojs.pages.Route;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.pages.sorting.SortByPubDateHash;
import net.dratenix.nojs.services.RssService;
import net.dratenix.nojs.services.joc.DataReaderService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.ApiAuth;

@Path("/rss")
public class RssController {

    /**
     * The cap applies to each route's query, not to the merged feed: a host with 4 routes can
     * yield up to 4 × 25 = 100 entries.
     */
    private static final int MAX_ENTRIES_PER_FEED = 25;

    DataReaderService readerService = DataReaderService.INSTANCE;
    RssService rssService = RssService.INSTANCE;

    @GET
    @Path("/")
    @Produces("application/rss+xml")
    public Response retrieve(@Context HttpServletRequest request) {

        final String hostname = request.getHeader("host");

        ApiAuth.accountId(request);

        // The routes depend on the Host header, so one controller serves different sites with
        // different topic sets.
        final List<String> routes = Route.from(hostname).values();

        List<Hashtable> recordList = new ArrayList<>();

        for (final String route : routes) {
            final List<Hashtable> list = readerService.getLastNByTopicRss(hostname, route, Direction.DESCENDING, MAX_ENTRIES_PER_FEED);
            recordList.addAll(list);
        }

        // Each per-route list is ordered only within itself, so the concatenation must be sorted
        // again for one date order across routes.
        Collections.sort(recordList, new SortByPubDateHash(Direction.DESCENDING));

        // The header gets the already sorted list, and so does createEntries below, so both see
        // the newest record first.
        SyndFeedImpl feed = rssService.header(hostname, recordList);

        ArrayList entries = rssService.createEntries(hostname, recordList);

        feed.setEntries(entries);

        String output;
        try {
            output = new SyndFeedOutput().outputString(feed);
            return Response.status(200).entity(output).build();
        } catch (Exception e) {
            e.printStackTrace();
            Telemetry.INSTANCE.event("rss:exception:" + e.getMessage());
            return Response.status(500).entity("Feed not available").build();
        }
    }

    @GET
    @Path("/{topic}")
    @Produces("application/rss+xml")
    public Response retrieve(@Context HttpServletRequest request, @PathParam("topic") String topic) {

        final String hostname = request.getHeader("host");

        ApiAuth.accountId(request);

        final List<String> routes = Route.from(hostname).values();

        // An unknown topic gets the same 500 status and body as a serialization failure, so
        // clients cannot tell the two apart.
        if (!routes.contains(topic)) {
            return Response.status(500).entity("Feed not available").build();
        }

        final List<Hashtable> recordList = readerService.getLastNByTopicRss(hostname, topic, Direction.DESCENDING, MAX_ENTRIES_PER_FEED);

        // Collections.sort sorts in place, so the list returned by the reader must be modifiable.
        Collections.sort(recordList, new SortByPubDateHash(Direction.DESCENDING));

        // Unlike the merged feed, the header here is built with the topic as well.
        SyndFeedImpl feed = rssService.headerTopic(hostname, recordList, topic);

        ArrayList entries = rssService.createEntries(hostname, recordList);

        feed.setEntries(entries);

        String output;
        try {
            output = new SyndFeedOutput().outputString(feed);
            return Response.status(200).entity(output).build();
        } catch (Exception e) {
            e.printStackTrace();
            Telemetry.INSTANCE.event("rss:exception:" + e.getMessage());
            return Response.status(500).entity("Feed not available").build();
        }
    }
}
