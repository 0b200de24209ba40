/*
 * Runs an embedded Tomcat for the websocket side of the application on its own thread. run builds
 * the server on setup.websocketPort, setupWebapp prepares a local webapp folder holding a copy of
 * the running jar, and copyFileUsingChannel performs that copy. setupWebapp must finish before
 * addWebapp so that the folder exists when Tomcat deploys it. The thread then blocks in await
 * until the server stops.
 */
package net.dratenix.nojs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.telemetry.Telemetry;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

public class ServerWebsocketRunnable implements Runnable {
    /**
     * An empty context path deploys the webapp as Tomcat's root context.
     */
    private static final String WEBSOCKET_CONTEXT_PATH = "";

    private final Setup setup;

    public ServerWebsocketRunnable(Setup setup) {
        this.setup = setup;
    }


    @Override
    public void run() {
        Telemetry.INSTANCE.event("websocket-thread:start");
        Tomcat tomcatWS = new Tomcat();

        String contextPath = WEBSOCKET_CONTEXT_PATH;
        tomcatWS.setPort(setup.websocketPort);

        // Binds the same port given to setPort, through a connector added to the service directly.
        Connector connector = new Connector();
        connector.setPort(setup.websocketPort);
        tomcatWS.getService().addConnector(connector);
        String webappDirLocation = setupWebapp("tmpwebsocket");
        String appBase = new File(webappDirLocation).getAbsolutePath();
        tomcatWS.addWebapp(contextPath, appBase);

        try {
            tomcatWS.start();
            // Blocks this thread until the server receives a shutdown, so run does not return
            // while the server is serving.
            tomcatWS.getServer().await();
        } catch (Exception e) {
            // Any startup or await failure surfaces as an unchecked exception that carries only
            // the original message.
            throw new IllegalStateException(e.getMessage());
        }
    }


    private static String setupWebapp(String target) {
        try {
            // Locates the jar or class directory that ServerWebRunnable was loaded from.
            File thisJar = new File(ServerWebRunnable.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

            // Resolves relative to the working directory to tmpwebsocket/WEB-INF/lib; jars placed
            // there are on the webapp's class path.
            File targetFolder = new File(target + File.separator + "WEB-INF" + File.separator + "lib");
            targetFolder.mkdirs();

            copyFileUsingChannel(thisJar, new File(targetFolder.getPath() + File.separator + "app.jar"));

            return target;

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static void copyFileUsingChannel(File source, File dest) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(source)) {
            try (FileOutputStream outputStream = new FileOutputStream(dest)) {
                try (FileChannel sourceChannel = inputStream.getChannel()) {
                    try (FileChannel destChannel = outputStream.getChannel()) {
                        // Copies the whole source starting at offset 0; opening the
                        // FileOutputStream has already truncated any earlier app.jar.
                        destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                    }
                }
            }
        }
    }
}
