/*
 * Builds complete HTML pages as strings by wrapping a generated body in a caller-supplied header
 * and footer. Both the index page and the item page follow the same path: an optional user
 * toolbar, one navigation link per route configured for the host, closing tags for the navigation
 * and header, then the main content. Item content is read from the data reader service as Base64
 * text and may be converted from Markdown. Pages on the blog and weekly routes also get keyword
 * links and share links.
 */
package net.dratenix.nojs.pages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.services.MarkDownService;
import net.dratenix.nojs.services.joc.DataReaderService;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;

public class Pages {

    private Pages(){}

    /**
     * Renders the topic index for a domain: the list body comes from that domain's item page,
     * always sorted descending, and the navigation comes from the same domain's routes.
     */
    public static String fullIndex(final String header, final String footer,  final String domainName, final String topicid, Account account, Integer page) {

		Route routes = Route.from(domainName);

        // A missing page number is treated as page 0, the first page.
        if(null == page) {
            page=0;
        }

       String content = ItemPage.of(domainName).getTopicIndex(domainName, topicid, account, Direction.DESCENDING, page);

        List<String> availableRoutes = routes.values();
        StringBuilder builder = new StringBuilder();

        // The toolbar with the nickname is added only for a logged-in account, so anonymous
        // visitors get none.
        if(null != account){
            builder.append("<div class=\"user-toolbar\">User: [<b>"+LoginService.INSTANCE.userNickname(account)+"</b>]</div>");
        }

        builder.append("\n");

        // Each route name becomes a root-relative link labelled with the route's description, so
        // route "blog" links to /blog.
        for(String route: availableRoutes) {
            builder.append("<a href=\"/"+route+"\" class=\"navbar-link\">"+routes.description(route)+"</a>\n");
        }

        // These closing tags assume the header string ends inside an open nav that sits within a
        // div and a header element, so the header template and these tags must change together.
        builder.append("\n</nav>\n" +
                "</div>" +
                "\t\t</header>\n" +
                "<main>");

        return header + builder.toString() + content + footer;
    }

    /**
     * Looks up the stored title and then renders with it; the other overload skips that lookup
     * when the caller already has the title.
     */
    public static String item(  final String head,
                                final String foot,
                                final String hostname,
                                final String routeName,
                                final String contentCode,
                                final boolean isMarkdown,
                                final Account account) {

        String title = resolveTitle(hostname, routeName, contentCode, isMarkdown);
        return Pages.item(head, foot, hostname, routeName, contentCode, isMarkdown, account, title);
    }

    /**
     * The title feeds only the share links, so it matters only on the blog and weekly routes.
     */
    public static String item(  final String head,
                                final String foot,
                                final String hostname,
                                final String routeName,
                                final String contentCode,
                                final boolean isMarkdown,
                                final Account account,
                                final String title) {

        String content = resolveContent(hostname, routeName, contentCode, isMarkdown);
        String idContent = resolveContentId(hostname, routeName, contentCode, isMarkdown);

		Route routes = Route.from(hostname);

        List<String> availableRoutes = routes.values();
        StringBuilder builder = new StringBuilder();

        if(null != account){
             builder.append("<div class=\"user-toolbar\">User: [<b>"+LoginService.INSTANCE.userNickname(account)+"</b>]</div>");
        }
        
        builder.append("\n");

        for(String route: availableRoutes) {
            builder.append("<a href=\"/"+route+"\" class=\"navbar-link\">"+routes.description(route)+"</a>\n");
        }

        builder.append("</nav></div>" +
                "</header>" +
                "<main>");

       // Only the blog and weekly routes carry the keyword list and share links, and every other
       // route shows the bare content. The route name also serves as the id of the wrapping div.
       if(!routeName.equals("blog") && !routeName.equals("weekly") ) {
           return head + builder.toString() + "<div id=\"" + routeName + "\" class=\"markdown-content\">" + content + "</div><br/><br/>" + foot;
       } else {
           return head + builder.toString()
               + "<div id=\"" + routeName + "\" class=\"markdown-content\">" + content + "<hr/><br/>\n"
               + relatedKeywords(routeName, idContent) + "<br/><br/>\n"
               + socialLinks(hostname, routeName, contentCode, title) + "<br/><br/><br/>\n" + "</div><br/><br/>"

               + foot;
       }

    }

    /**
     * Stored content is Base64 of UTF-8 text in both branches. The flag only decides whether the
     * decoded text is converted from Markdown to HTML or returned as it is.
     */
    private static String resolveContent(final String hostname, final String route, final String contentCode, boolean isMarkdown) {

        String contentBase64=DataReaderService.INSTANCE.retrieveContentAsString(route, hostname, contentCode);

         if(isMarkdown) {
            String contentLiteral = new String( Base64.getDecoder().decode(contentBase64), StandardCharsets.UTF_8);
            return MarkDownService.INSTANCE.toHtml(contentLiteral);
        } else {
            return new String( Base64.getDecoder().decode(contentBase64), StandardCharsets.UTF_8);
        }
    }

     public static String resolveTitle(final String hostname, final String route, final String contentCode, boolean isMarkdown) {
        return DataReaderService.INSTANCE.retrieveTitleAsString(route, hostname, contentCode);
     }

    private static String resolveContentId(final String hostname, final String route, final String contentCode, boolean isMarkdown) {
        return DataReaderService.INSTANCE.retrieveContentId(route, hostname, contentCode);
    }

    /**
     * Turns the keywords stored for a content id into bracketed links, each preceded by a space.
     * For ["java", "web"] the result is " [<a href="/keyword/java">java</a>] [<a
     * href="/keyword/web">web</a>]", and an empty list yields an empty string.
     */
    private static String relatedKeywords(String tag, String id_content){

        List<String> keywords = DataReaderService.INSTANCE.getKeywordsByContentId(tag, id_content);

        StringBuffer s = new StringBuffer();

        if(!keywords.isEmpty()) {
            for(String k : keywords) {
                s.append(" [<a href=\"/keyword/"+k+"\">"+k+"</a>]");
            }
        }

        return s.toString();

    }


    /**
     * Builds one icon link per share service, each carrying the page's own URL and, for most
     * services, its title.
     */
    private static String socialLinks(String hostname, String routeName, String contentId, String title) {

        StringBuffer b = new StringBuffer();
        String selfUrl = "https://"+hostname+"/"+routeName+"/"+contentId;
        // URLEncoder writes spaces as '+', which means a space only in form-encoded query strings
        // and not in a mailto subject, so each '+' is swapped for %20 and "Hello World" becomes
        // "Hello%20World". A null title becomes the text "null".
        title = URLEncoder.encode(String.valueOf(title), StandardCharsets.UTF_8).replace("+", "%20");

        b.append("\n<a title=\"Share on Twitter\" href=\"https://twitter.com/share?url"
            + "=" + selfUrl + "&text=" + title + "\">"
            + "<i class=\"fa fa-twitter\"></i></a> ");

        b.append("\n<a title=\"Share on Reddit\" href=\"https://reddit.com/submit?url="
            + selfUrl + "&title=" + title
            + "\"><i class=\"fa fa-reddit\"></i></a> ");


       b.append("\n<a title=\"Share on Hacker News\" href=\"https://news.ycombinator.com/submitlink?u="
            + selfUrl + "&t=" + title
            + "\"><i class=\"fa fa-hacker-news\"></i></a> ");

       b.append("\n<a title=\"Share on LinkedIN\" "
            + "href=\"https://www.linkedin.com/shareArticle?mini=true&url="
            + selfUrl + "&title=" + title
            + "\"><i class=\"fa fa-linkedin\"></i></a> ");

        b.append("\n<a title=\"Share on Xing\" "
            + "href=\"https://www.xing.com/social/share/spi?url="
            + selfUrl
            + "\"><i class=\"fa fa-xing\"></i></a> ");

        b.append("\n<a title=\"Share on WhatsApp\" "
            + "href=\"https://api.whatsapp.com/send?text=" + title + ": " + selfUrl
            + "\"><i class=\"fa fa-whatsapp\"></i></a> ");

        b.append("\n<a title=\"Share on Telegram\" "
            + "href=\"https://telegram.me/share/url?url="
            + selfUrl + "&text="+title
            + "\"><i class=\"fa fa-telegram\"></i></a> ");

        b.append("\n<a title=\"Share via Email\" "
            + "href=\"mailto:?subject="+ title + "&body=" + selfUrl
            + "\"><i class=\"fa fa-envelope-o\"></i></a> ");

        return b.toString();

        }
}
