/*
 * Runs the embedded Tomcat that serves the API on setup.apiPort, on the thread that calls run. A
 * single root context sends every path through ApiAuthFilter and CorsFilter to a RESTEasy
 * dispatcher that is bootstrapped with ApplicationApi. run blocks until the server shuts down, and
 * a start failure is rethrown as an IllegalStateException that keeps only the original message.
 */
package net.dratenix.nojs.server;

import net.dratenix.nojs.application.ApplicationApi;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.server.filters.ApiAuthFilter;
import net.dratenix.nojs.server.filters.CorsFilter;
import net.dratenix.nojs.server.filters.Filters;
import net.dratenix.nojs.telemetry.Telemetry;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;

public class ServerApiRunnable implements Runnable {

    public static final String RESTEASY_SERVLET_NAME = "resteasy-servlet";
    private static final String REST_CONTEXT_PATH = "";
    private final Setup setup;

    public ServerApiRunnable(Setup setup) {
        this.setup = setup;
    }

    @Override
    public void run() {

        Telemetry.INSTANCE.event("apithread:start");

        Tomcat tomcatWeb = new Tomcat();
        // "." makes the current working directory the app base for the host and the context.
        String appBase = ".";

        // set connector
        tomcatWeb.setPort(setup.apiPort);
        Connector connector = new Connector();
        connector.setPort(setup.apiPort);
        tomcatWeb.getService().addConnector(connector);
        tomcatWeb.getHost().setAppBase(appBase);
        // An empty context path makes this the root context, so API routes appear directly under
        // the port.
        Context context = tomcatWeb.addContext(REST_CONTEXT_PATH, appBase);

        // RestEasy servlet relation
        setupRest(tomcatWeb, context);

        try {
            tomcatWeb.start();
            // await blocks this thread until the server is told to shut down, which is why each
            // server gets its own thread.
            tomcatWeb.getServer().await();
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static void setupRest(Tomcat tomcat, Context context) {
        // RestEasy servlet relation
        context.addApplicationListener(ResteasyBootstrap.class.getName());

        Filters.add(context, ApiAuthFilter.class);
        Filters.add(context, CorsFilter.class);

        Tomcat.addServlet(context, RESTEASY_SERVLET_NAME, new HttpServletDispatcher());
        context.addParameter("jakarta.ws.rs.core.Application", ApplicationApi.class.getName());
        // The mapping names the servlet by a literal that must stay equal to
        // RESTEASY_SERVLET_NAME, or no servlet handles the requests.
        context.addServletMappingDecoded("/*", "resteasy-servlet");
    }


}
