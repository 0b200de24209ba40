/*
 * Command-line entry point that takes either a command or an instance name followed by a command.
 * init sets up the database schema and exits, maintenance runs the daily task once and exits, and
 * stop interrupts the server threads. start launches the web, API and websocket servers on their
 * own threads, waits one minute, then schedules the daily maintenance and registers the queue
 * readers. Setup is chosen by instance only when two arguments are given.
 */
package net.dratenix.nojs.server;

import java.util.Timer;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.activemq.QueueRegistry;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.db.DatabaseInitializer;
import net.dratenix.nojs.server.task.DailyTask;
import net.dratenix.nojs.telemetry.Telemetry;

import org.apache.tomcat.util.modeler.Registry;

public class ServerRunner {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product is computed as an int and still fits below
     * 2,147,483,647.
     */
    public static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * 15 × 60 × 1000 = 900,000 ms, used as the delay before the first maintenance run.
     */
    public static final long DEFERRED_FIFTEEN_MINUTES = 15 * 60 * 1000;

    private Thread webThread;
    private Thread apiThread;
    private static String instanceName = "nojs-default";
    /**
     * The command starts out equal to the instance name, which matches no command, so with three
     * or more arguments no branch in main runs and it simply returns.
     */
    private static String command = instanceName;

    private Thread websocketThread;

    public final void initializeDatabase() {
        DatabaseInitializer databaseInitializer = new DatabaseInitializer(AppContext.getSetup());
        databaseInitializer.initializeSchema();
    }

    public static void main(String[] args) {

        if (args.length == 0) {
            // Running with no arguments fails at once with an empty message.
            throw new IllegalStateException("");
        }

        // With one argument, only the command is set and Setup.of is not called.
        if (args.length == 1) {
            command = args[0];
        }

        if (args.length == 2) {
            instanceName = args[0];
            command = args[1];
            // With two arguments, the instance's Setup is selected before any command reads
            // AppContext.getSetup().
            Setup.of(instanceName);
        }

        final ServerRunner server = new ServerRunner();

        if (command.equals("init")) {
            runDbInitialization(server);
            // Exits with status 0 right after initialization, so none of the later command checks
            // run.
            System.exit(0);
        }

        if (command.equals("maintenance")) {
            runMaintenance();
            System.exit(0);
        }

        if (command.equals("stop")) {
            stopServer(server);
        }

        if (command.equals("start")) {
            startServer(server);
        }
    }

    private static void runDbInitialization(ServerRunner server) {
        server.initializeDatabase();
        Telemetry.INSTANCE.event("db:initialized");
    }

    private static void runMaintenance() {
        DailyTask task = new DailyTask();
        task.perform();
    }


    private static void stopServer(ServerRunner server) {
        server.stop();
        Telemetry.INSTANCE.event("server:stop");
    }

    /**
     * Start failures are reported to telemetry and printed rather than rethrown, so main returns
     * normally.
     */
    private static void startServer(ServerRunner server) {
        try {
            Telemetry.INSTANCE.event("app:start");
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
            Telemetry.INSTANCE.event("app:fail");
            Telemetry.INSTANCE.metric("app:start:fail:reason", e.getMessage());
        }
    }

    public void start() {
        // The three embedded Tomcats share one JVM: without this their MBeans clash by name and a
        // server that starts at the same time as another can fail.
        Registry.disableRegistry();
        // Each runnable blocks its own thread in Tomcat's await, so the three servers run side by
        // side.
        webThread = new Thread(new ServerWebRunnable());
        webThread.start();
        // The API and websocket runnables receive the Setup here, while the web runnable reads it
        // itself when constructed; both come from AppContext after main selected the instance.
        apiThread = new Thread(new ServerApiRunnable(AppContext.getSetup()));
        apiThread.start();
        websocketThread = new Thread(new ServerWebsocketRunnable(AppContext.getSetup()));
        websocketThread.start();

        try {
            System.out.println("Pause before starting heavy background jobs");
            // The servers get one minute (60,000 ms) to come up; an interrupt during the wait
            // aborts start with a RuntimeException.
            Thread.sleep(60_000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The first maintenance run therefore comes about 16 minutes after start: 1 minute of
        // pause plus the 15-minute timer delay.
        startMaintenanceTask();
        QueueRegistry.registerAllReaders();
    }

    private void startMaintenanceTask() {
        //java.util.Timer class allows you to schedule a task to run at regular intervals
        Timer t = new Timer();

        //maintenance task
        DailyTask task = new DailyTask();

        // runs every day at the same time as when it was first executed
        t.scheduleAtFixedRate(task,
                DEFERRED_FIFTEEN_MINUTES, // 15 minutes later
                ONE_DAY_IN_MILLIS);
    }

    public void stop() {
        // The threads are interrupted in the order web, API, websocket, with a telemetry event
        // after each.
        webThread.interrupt();
        Telemetry.INSTANCE.event("webthread:stop");

        apiThread.interrupt();
        Telemetry.INSTANCE.event("apithread:stop");

        websocketThread.interrupt();
        Telemetry.INSTANCE.event("websocket-thread:stop");
    }

}
