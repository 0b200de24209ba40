/*
 * Loads the application's settings from a JSON file chosen by instance name and exposes them as
 * public fields. Setup.of creates a single shared instance on its first call. The constructor
 * builds the file path from the config directory, reads the whole file and copies each required
 * key into a field. Any problem, from a missing file to a missing key, ends in an
 * IllegalStateException, so a Setup that is built successfully has every field filled.
 */
package net.dratenix.nojs.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * TODO add input parameters option for this, using a builder pattern
 */
public class Setup {

    /**
     * Uses NOJS_HOME when set and HOME otherwise; if neither is set, string concatenation later
     * makes the path start with "null".
     */
    public static final String CONFIG_PATH = (null != System.getenv("NOJS_HOME")) ? System.getenv("NOJS_HOME"): System.getenv("HOME");
    public static String configFile;

    public String databaseConnectionUrl;
    public String databaseUser;
    public String databasePassword;

    public int webPort;
    public int apiPort;
    public int websocketPort;

    public String uploadDir;
    public String webappDir;
    public String templateDir;

    public int smtpPort;
    public String smtpUser;
    public String smtpHost;
    public String smtpPassword;
    
    public String activeMqUrl;
    public String activeMqUsername;
    public String activeMqPassword;

    private JSONObject config;

    private static Setup instance;

    /**
     * Only the first call's name matters; later calls return the existing instance even when given
     * a different name.
     */
    public static Setup of(String instanceName) {
        if (null == instance) {
            instance = new Setup(instanceName);
        }
        return instance;
    }

    private Setup(String instance) {
        System.out.println("instance=" + instance);
        // For instance "main" with NOJS_HOME=/opt/nojs, this gives /opt/nojs/nojs-main.json.
        Setup.configFile = CONFIG_PATH + "/nojs-" + instance + ".json";
        System.out.println("configFile=" + Setup.configFile);
        loadConfigFile();
    }

    private void loadConfigFile() {
        try {
            System.out.printf("Reading config file: [%s]", configFile);
            File machineSetupFile = new File(configFile);
            if (!machineSetupFile.exists())
                throw new IllegalStateException("Cannot load setup file:" + configFile);
            try (InputStream is = new FileInputStream(machineSetupFile)) {
                mapConfig(retrieveJsonConfig(is));
            }

        } catch (Exception e) {
            // Wraps every failure, including JSON parse and lookup errors, and keeps only the
            // message, not the cause.
            throw new IllegalStateException("Cannot load setup:" + e.getMessage());
        }
    }

    private void mapConfig(String configJson) throws Exception {
        config = new JSONObject(configJson);

        // Ports
        webPort = config.getInt("webPort");
        apiPort = config.getInt("apiPort");
        websocketPort = config.getInt("websocketPort");

        // DB
        databaseUser = config.getString("databaseUser");
        databasePassword = config.getString("databasePassword");
        databaseConnectionUrl = config.getString("databaseConnectionUrl");

        // Content
        webappDir = config.getString("webappDir");
        uploadDir = config.getString("uploadDir");
        templateDir = config.getString("templateDir");

        // SMTP
        smtpPort = config.getInt("mail.port");
        smtpHost = config.getString("mail.host");
        smtpUser = config.getString("mail.user");
        smtpPassword = config.getString("mail.password");

        // ActiveMQ
        activeMqUrl = config.getString("activemq.url");
        activeMqUsername = config.getString("activemq.username");
        activeMqPassword = config.getString("activemq.password");
    }

    private String retrieveJsonConfig(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

}
