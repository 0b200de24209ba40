/*
 * Runs the public web server as an embedded Tomcat on setup.webPort, on the thread that calls run.
 * A single root context sends every path through SecurityHeadersFilter and RequestLogFilter to a
 * RESTEasy dispatcher bootstrapped with ApplicationWeb. Session cookies get a custom name and the
 * HttpOnly flag, and RESTEasy's HTML sanitizing of responses is switched off. Separate helpers can
 * copy the running jar into a WEB-INF/lib folder.
 */
package net.dratenix.nojs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.application.ApplicationWeb;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.server.filters.Filters;
import net.dratenix.nojs.server.filters.RequestLogFilter;
import net.dratenix.nojs.server.filters.SecurityHeadersFilter;
import net.dratenix.nojs.telemetry.Telemetry;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;

public class ServerWebRunnable implements Runnable {

    private static final String RESTEASY_SERVLET_NAME = "resteasy-servlet";
    private static final String REST_CONTEXT_PATH = "";

    /**
     * Read when the runnable is constructed, so the instance's Setup must be selected before
     * construction.
     */
    private final Setup setup = AppContext.getSetup();

    @Override
    public void run() {

        Telemetry.INSTANCE.event("webthread:start");

        Tomcat tomcatWeb = new Tomcat();
        String appBase = ".";

        // set connector
        tomcatWeb.setPort(setup.webPort);
        Connector connector = new Connector();
        connector.setPort(setup.webPort);
        tomcatWeb.getService().addConnector(connector);
        tomcatWeb.getHost().setAppBase(appBase);

        // An empty context path makes this the root context for the web site.
        Context restContext = tomcatWeb.addContext(REST_CONTEXT_PATH, appBase);

        // RestEasy servlet relation
        setupRest(tomcatWeb, restContext);

        try {
            tomcatWeb.start();
            // await blocks this thread until the server is shut down.
            tomcatWeb.getServer().await();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Copies the running jar to target/WEB-INF/lib/app.jar, creating the folders as needed, and
     * returns target unchanged; any failure becomes an IllegalStateException that carries only the
     * message.
     */
    private static String setupWebapp(String target) {
        try {
            final File thisJar = new File(ServerWebRunnable.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath());

            File targetFolder = new File(target + File.separator + "WEB-INF" + File.separator + "lib");
            // mkdirs returns false when the folders already exist; its result is not checked, so
            // an existing folder is no obstacle.
            targetFolder.mkdirs();

            copyFileUsingChannel(thisJar, new File(targetFolder.getPath() + File.separator + "app.jar"));

            return target;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static void copyFileUsingChannel(File source, File dest) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(dest);
             FileChannel sourceChannel = inputStream.getChannel();
             FileChannel destChannel = outputStream.getChannel()
        ) {
            // Writes at position 0 of the destination, using the source file's full size as the
            // count.
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }
    }

    private static void setupRest(Tomcat tomcat, Context context) {
        // RestEasy servlet relation
        context.addApplicationListener(ResteasyBootstrap.class.getName());

        Filters.add(context, SecurityHeadersFilter.class);
        Filters.add(context, RequestLogFilter.class);

        // Cookie settings are applied to the context before the server starts, so every session
        // created by this server uses them.
        lockupCookies(context);

        Tomcat.addServlet(context, RESTEASY_SERVLET_NAME, new HttpServletDispatcher());
        context.addParameter("jakarta.ws.rs.core.Application", ApplicationWeb.class.getName());
        // Turns off RESTEasy's escaping of HTML in text/html error responses, so pages built by
        // the resources are sent unaltered.
        context.addParameter("resteasy.disable.html.sanitizer", "true");
        context.addServletMappingDecoded("/*", "resteasy-servlet");
    }

    /**
     * Applies to session cookies issued by this context only; the API server's context does not
     * get these settings.
     */
    private static void lockupCookies(Context context) {
        // Custom session cookie name instead of the default JSESSIONID
        context.setSessionCookieName("session-cookie");
        // Session cookie is not accessible by javascript
        context.setUseHttpOnly(true);
    }
}
