/*
 * Routes the public pages of a multi-domain site. Each handler reads the Host header, asks a page
 * builder for that domain to render the page and wraps the result with ResponseHelper; any
 * exception becomes a not-found page. Most handlers record a telemetry event in a finally block,
 * so the event fires whether rendering succeeded or failed. Topic and item routes check the topic
 * against the host's Route, then pass the account from WebAuth into the page builders; that
 * account may be null for anonymous visitors. The favicon handler reads a per-domain file from the
 * template directory after confirming that the resolved path stays inside it.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.pages.CachedIndexPage;
import net.dratenix.nojs.pages.HomePage;
import net.dratenix.nojs.pages.ItemPage;
import net.dratenix.nojs.pages.PageBuilder;
import net.dratenix.nojs.pages.Route;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.middleware.WebAuth;

@Path("/")
public class MainController {

    private final Telemetry telemetry = Telemetry.INSTANCE;

    /**
     * Reads the git-commit-id attribute of META-INF/MANIFEST.MF through the context class loader
     * and returns it as raw text; an absent attribute yields null from getValue, and a read
     * failure falls to the not-found page.
     */
    public Response version(@Context HttpServletRequest request, @Context HttpServletResponse response){

        try {

            String hostname = request.getHeader("host");

            Manifest manifest = new Manifest();
            manifest.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/MANIFEST.MF"));

            Attributes atts = manifest.getMainAttributes();

            String commitId = atts.getValue("git-commit-id");

            return ResponseHelper.raw(hostname, commitId);

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("robots");
        }
    }

    @GET
    @Path("/favicon.ico")
    @Produces("image/x-icon")
    public Response favicon(@Context HttpServletRequest request, @Context HttpServletResponse response){

        try{

            String domain = request.getHeader("host");

            // The trailing slash makes the host name a sub-directory: with templateDir /tpl and
            // Host example.org the file is /tpl/example.org/favicon.ico.
            String templateDir = AppContext.getSetup().templateDir + "/";
            String faviconPath = templateDir + domain + "/favicon.ico";
            // The Host header comes from the client, so the built path is checked: Host ../etc
            // gives /tpl/../etc/favicon.ico, which normalizes to /etc/favicon.ico and is rejected.
            if (!isInside(templateDir, faviconPath)) {
                throw new IllegalArgumentException("No such favicon");
            }

            byte[] imageData = Resources.bytesFromDisk(faviconPath);

            // Streams the file bytes; the image/x-icon type comes from @Produces.
            return Response.ok(new ByteArrayInputStream(imageData)).build();

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    /**
     * Both paths are made absolute and normalized so that .. segments collapse before the
     * comparison. Path.startsWith compares whole name elements, so /tpl2/x does not count as
     * inside /tpl, and the base directory itself is excluded.
     */
    private static boolean isInside(String baseDir, String filePath) {
        java.nio.file.Path base = java.nio.file.Paths.get(baseDir).toAbsolutePath().normalize();
        java.nio.file.Path target = java.nio.file.Paths.get(filePath).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }



    @GET
    @Path("/robots.txt")
    @Produces(MediaType.TEXT_HTML)
    public Response robots(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try{

            String hostname = request.getHeader("host");
            // robots.txt comes from the host's PageBuilder, so each domain can serve its own
            // rules.
            return ResponseHelper.raw(hostname, PageBuilder.of(hostname).robots());

        }catch (Exception e){
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    @GET
    @Path("/login")
    @Produces(MediaType.TEXT_HTML)
    public Response getLogin(@Context HttpServletRequest request, @Context HttpServletResponse response,
                             @QueryParam("to") String uriAfterLogin) {

        try {
            String hostname = request.getHeader("host");
            // The optional to value goes to the login page builder; LoginController.login reads a
            // query parameter of the same name as its redirect target.
            return ResponseHelper.raw(hostname, PageBuilder.of(hostname).login(uriAfterLogin));

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("login");
        }
    }

    @GET
    @Path("/register")
    @Produces(MediaType.TEXT_HTML)
    public Response userSelfProvision(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, PageBuilder.of(hostname).userRegister());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("register");
        }
    }


    @GET
    @Path("/message")
    @Produces(MediaType.TEXT_HTML)
    public Response contact(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, PageBuilder.of(hostname).contact());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("contact");
        }
    }

    @GET
    @Path("/")
    @Produces(MediaType.TEXT_HTML)
    public Response getPageHomeBySlash(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // Delegates so that / and /home render the same page and record the same home event.
        return getPageHome(request, response);
    }

    @GET
    @Path("/home")
    @Produces(MediaType.TEXT_HTML)
    public Response getPageHome(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, HomePage.withDomain(hostname).home());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("home");
        }
    }


    @GET
    @Path("/about")
    @Produces(MediaType.TEXT_HTML)
    public Response aboutPage(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, HomePage.withDomain(hostname).about());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("page:about");
        }
    }

    @GET
    @Path("/dashboard")
    @Produces(MediaType.TEXT_HTML)
    public Response dashboardPage(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, HomePage.withDomain(hostname).dashboard());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("page:dashboard");
        }
    }


    @GET
    @Path("/sitemap.xml")
    @Produces(MediaType.APPLICATION_XML)
    public Response siteMap(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            // The XML media type is passed to the helper explicitly, unlike the HTML handlers that
            // use raw.
            return ResponseHelper.rawWithContentType(hostname, HomePage.withDomain(hostname).siteMap(),
                    MediaType.APPLICATION_XML);

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("page:sitemap");
        }
    }


    @GET
    @Path("/privacy")
    @Produces(MediaType.TEXT_HTML)
    public Response privacyPolicy(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, HomePage.withDomain(hostname).privacyPolicy());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("page:policy");
        }
    }

    @GET
    @Path("/tos")
    @Produces(MediaType.TEXT_HTML)
    public Response termsOfService(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        try {
            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, HomePage.withDomain(hostname).termsOfService());

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("page:tos");
        }
    }

    @GET
    @Path("/calendar")
    @Produces(MediaType.TEXT_HTML)
    public Response calendar(@Context HttpServletRequest request, @Context HttpServletResponse response,
                             @QueryParam("year") int year,
                             @QueryParam("week") int week) {

        try {

            String hostname = request.getHeader("host");
            return ResponseHelper.raw(hostname, HomePage.withDomain(hostname).calendar(year, week));

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            telemetry.event("page:calendar");
        }
    }

    @GET
    @Path("/keyword/{keyword}")
    @Produces(MediaType.TEXT_HTML)
    public Response getTagList(@Context HttpServletRequest request, @Context HttpServletResponse response,
                               @PathParam("keyword") String keyword,
                               @QueryParam("page") Integer page){
            try {

                Account account = WebAuth.account(request);
                String hostname = request.getHeader("host");
                // A keyword segment is rendered as the cached index filtered by that keyword for
                // this host.
                return (null != keyword)?
                        ResponseHelper.raw(hostname,CachedIndexPage.of(hostname).withKeyword(hostname, keyword, account,page)):
                        ResponseHelper.errorPageNotFound(hostname, "No such keyword");
                } catch (Exception e) {
                    return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
            }
    }


    @GET
    @Path("/{topicid}")
    @Produces(MediaType.TEXT_HTML)
    public Response getTopicIndex(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                @PathParam("topicid") String topicid,
                                @QueryParam("page") Integer page){

        try {

            // A path segment of sitemap.xml that reaches this template gets the XML sitemap
            // instead of a topic lookup.
            if(topicid.equals("sitemap.xml")){
                return siteMap(request, response);
            }

            Account account = WebAuth.account(request);
            String hostname = request.getHeader("host");

            // Route.from(hostname).allows limits the segment to the topics this host permits;
            // rejected values are logged under a bad:topicid: prefix and get a not-found page.
            if(!Route.from(hostname).allows(topicid)) {
                telemetry.event("bad:topicid:" + topicid);
                return ResponseHelper.errorPageNotFound(hostname, "No such topic");
            }

            // Signed-in visits are logged with the account id, anonymous ones with the topic
            // alone.
            if(null != account){
                telemetry.event(topicid, account.id);
            }else{
                telemetry.event(topicid);
            }

            return (null != topicid)?
                    ResponseHelper.raw(hostname,CachedIndexPage.of(hostname).withRoute(hostname, topicid, account,page)):
                    ResponseHelper.errorPageNotFound(hostname, "No such topic");
        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    @GET
    @Path("/{topicid}/{pageid}")
    @Produces(MediaType.TEXT_HTML)
    public Response getTopicItem(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                  @PathParam("topicid") String topicid,
                                  @PathParam("pageid") String pageid,
                                  @QueryParam("style") String style){
            try {
                // This event is recorded before the route check, so it also counts topics that are
                // then rejected.
                telemetry.event(topicid + ":" + pageid);

                Account account = WebAuth.account(request);

                String hostname = request.getHeader("host");

                // Same per-host topic check as getTopicIndex.
                if(!Route.from(hostname).allows(topicid)) {
                    telemetry.event("bad:topicid:" + topicid);
                    return ResponseHelper.errorPageNotFound(hostname, "No such topic");
                }

                // ItemPage renders the page id's content as markdown for this topic and account.
                return (null != pageid)?
                        ResponseHelper.raw(hostname, ItemPage.of(hostname).withContentAsMarkdown(hostname, topicid, pageid, account)) :
                        // cache only default page
                        ResponseHelper.raw(hostname, CachedIndexPage.of(hostname).withRouteGenericTitle(hostname, topicid, account, 0));
            } catch (Exception e) {
                return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
            }
        }
}
