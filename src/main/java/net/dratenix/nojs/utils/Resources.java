/*
 * Reads text as UTF-8 from two places: host templates on disk under
 * Setup.templateDir/hostname/name, and class-path resources beside a given class. A template that
 * cannot be read becomes an IllegalStateException naming the template and the host. A class-path
 * resource that is missing or cannot be read gives null.
 */
package net.dratenix.nojs.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.dratenix.nojs.AppContext;

/**
 * Host templates live in Setup.templateDir, one folder per host name.
 */
public class Resources {

    private Resources() {}

    public static String template(Class<?> clazz, String hostname, String name) {
        try {
            return new String(bytesFromDisk(AppContext.getSetup().templateDir + File.separator + hostname + File.separator + name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("No template " + name + " for host " + hostname);
        }
    }

    /**
     * True only when templateDir/hostname exists and is a directory, so callers can test for it
     * before template and avoid the exception.
     */
    public static boolean isDomainConfigDirPresent(Class<?> clazz, String hostname) {
        return new File(AppContext.getSetup().templateDir, hostname).isDirectory();
    }

    public static byte[] bytesFromDisk(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * A resource on the class path beside clazz, or null when there is none.
     */
    public static String from(Class<?> clazz, String name) {
        // A name without a leading / is looked up in clazz's package; the stream is closed by the
        // try.
        try (InputStream is = clazz.getResourceAsStream(name)) {
            return null == is ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
