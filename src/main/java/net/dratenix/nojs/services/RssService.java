/*
 * Builds ROME RSS 2.0 feed parts from records held as Hashtables. createEntries turns each record
 * into a feed entry with a permalink, a plain-text summary and a publication date. header and
 * headerTopic build the feed object itself, for the whole site or for one topic, and the caller
 * combines it with the entries. Both headers take their publication date from the first record in
 * the list, so list order decides the feed date.
 */
package net.dratenix.nojs.services;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndContentImpl;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndEntryImpl;
import com.rometools.rome.feed.synd.SyndFeedImpl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import net.dratenix.nojs.pages.Route;
import net.dratenix.nojs.utils.Domain;

/**
 * Service for RSS Composition
 */
public class RssService {

    public static final RssService INSTANCE = new RssService();

    private RssService() {
    }


    /**
     * Each record must hold title, id, summary and pubdate, since a missing one throws
     * NullPointerException from toString; the result is a raw list of SyndEntry.
     */
    public ArrayList createEntries(String hostname, List<Hashtable> recordList) {
        ArrayList entries = new ArrayList();

        for (Hashtable record : recordList) {
            SyndEntry entry;
            entry = new SyndEntryImpl();
            entry.setTitle(record.get("title").toString());

            Object route = record.get("tag");
            String permaLink = "https://" + hostname + "/" + route + "/" + record.get("id").toString();

            entry.setLink(permaLink);
            entry.setTitle(record.get("title").toString());

            SyndContent syndContent = new SyndContentImpl();
            syndContent.setType("text/plain");
            // The summary is followed by a continue link to the same permalink.
            String articleLink = " [<a href=\"" + permaLink + "\">continue</a>]";
            syndContent.setValue(record.get("summary").toString() + articleLink);

            entry.setDescription(syndContent);
            // pubdate is read as epoch milliseconds in text form; text that is not a number throws
            // NumberFormatException.
            entry.setPublishedDate(Date.from(Instant.ofEpochMilli(Long.valueOf(record.get("pubdate").toString()))));
            entries.add(entry);
        }

        return entries;
    }


    public SyndFeedImpl header(String hostname, List<Hashtable> recordList) {
        SyndFeedImpl feed;

        // build the feed
        feed = new SyndFeedImpl();
        feed.setFeedType("rss_2.0");

        feed.setTitle(Domain.of(hostname).description);
        feed.setDescription(Domain.of(hostname).description + " - RSS Feed");
        // The feed link points at the site-wide /rss path.
        feed.setLink("https://" + hostname + "/rss");

        if (!recordList.isEmpty()) {
            // Publication date of the first record
            feed.setPublishedDate(Date.from(Instant.ofEpochMilli(Long.valueOf(recordList.get(0).get("pubdate").toString()))));

        } else {
            // With no records, the feed date falls back to the current time.
            feed.setPublishedDate(Date.from(Instant.now()));
        }

        return feed;

    }

    public SyndFeedImpl headerTopic(String hostname, List<Hashtable> recordList, String topic) {
        SyndFeedImpl feed;

        // build the feed
        feed = new SyndFeedImpl();
        feed.setFeedType("rss_2.0");

        // The title and description come from this host's route data for the topic, and the link
        // adds the topic as a path segment, as in /rss/news.
        feed.setTitle(Domain.of(hostname).description + " - " + Route.from(hostname).description(topic));
        feed.setDescription(Route.from(hostname).summary(topic));
        feed.setLink("https://" + hostname + "/rss/" + topic);

        if (!recordList.isEmpty()) {
            // Publication date of the first record
            feed.setPublishedDate(Date.from(Instant.ofEpochMilli(Long.valueOf(recordList.get(0).get("pubdate").toString()))));

        } else {
            feed.setPublishedDate(Date.from(Instant.now()));
        }

        return feed;

    }


}
