/*
 * Extracts the contents of the application's own jar into a directory, either the whole jar or
 * only the entries whose names start with a prefix. Each extraction makes two passes over the
 * entries: the first creates a folder for every directory entry, and the second writes every file
 * entry. Files can therefore only land in folders made by the first pass, so each file's folder
 * must appear as its own directory entry in the jar. The filtered variant replaces the prefix with
 * "/" before joining the name to the destination. The jar is found from the code source of
 * ServerRunner.
 */
package net.dratenix.nojs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUtil {

    /**
     * Only static helpers; no instances are made.
     */
    private JarUtil() {
    }

    public static void unzipJar(String destinationDir, String jarPath) throws IOException {

        File file = new File(jarPath);

        try (JarFile jar = new JarFile(file)) {

            Enumeration<JarEntry> enums = jar.entries();

            while (enums.hasMoreElements()) {

                JarEntry entry = enums.nextElement();

                // Jar entry names use "/" and directory entries end with it, which is what the
                // endsWith check below relies on.
                String fileName = destinationDir + File.separator + entry.getName();

                File f = new File(fileName);

                // If directory then create a new directory in uncompressed
                // folder
                if (fileName.endsWith("/")) {
                    f.mkdirs();
                }
            }
            //Create the files from jar file
            Enumeration<JarEntry> enums1 = jar.entries();
            while (enums1.hasMoreElements()) {

                JarEntry entry = enums1.nextElement();
                String fileName = destinationDir + File.separator + entry.getName();

                // Directory entries also pass through here; extractEntryToFile skips them by their
                // trailing "/".
                extractEntryToFile(jar, entry, fileName);
            }
        }
    }

    /**
     * Adapted from {@link #unzipJar(String, String)}
     * Copies only the entries whose path starts with {@code filter}, replacing that prefix
     * with "/" in the destination path.
     */
    public static void unzipJar(String destinationDir, String jarPath, String filter) throws IOException {

        File file = new File(jarPath);

        try (JarFile jar = new JarFile(file)) {

            Enumeration<JarEntry> enums = jar.entries();

            while (enums.hasMoreElements()) {

                JarEntry entry = enums.nextElement();

                // check if the file matches the selector
                if (!matchFilter(filter, entry)) {
                    continue;
                }

                // With the filter "webapp/", the entry "webapp/css/a.css" maps to "/css/a.css"
                // under destinationDir; the entry "webapp/" itself maps to "/" and is treated as a
                // directory.
                String fileName = destinationDir + File.separator + replaceFilter(filter, entry);

                File f = new File(fileName);

                // If directory then create a new directory in uncompressed
                // folder
                if (fileName.endsWith("/")) {
                    f.mkdirs();
                }
            }
            //Create the files from jar file
            Enumeration<JarEntry> enums1 = jar.entries();

            while (enums1.hasMoreElements()) {

                JarEntry entry = enums1.nextElement();

                // check if the file matches the selector
                if (!matchFilter(filter, entry)) {
                    continue;
                }

                String fileName = destinationDir + File.separator + replaceFilter(filter, entry);

                extractEntryToFile(jar, entry, fileName);
            }
        }
    }

    private static void extractEntryToFile(JarFile jar, JarEntry entry, String fileName) throws IOException {

        File f = new File(fileName);

        // Names ending in "/" are directories, which the first pass already created, so nothing is
        // written for them.
        if (!fileName.endsWith("/")) {

            // Opening the FileOutputStream truncates any existing file of that name, so repeated
            // deployments overwrite earlier copies.
            try (InputStream is = jar.getInputStream(entry);
                 FileOutputStream fos = new FileOutputStream(f)) {

                while (is.available() > 0) {
                    fos.write(is.read());
                }
            }
        }
    }

    /**
     * Example: with the filter "static/" and the entry "static/img/x.png", substring(7) gives
     * "img/x.png" and the result is "/img/x.png".
     */
    private static String replaceFilter(final String filter, JarEntry entry) {
        // only the leading filter, which matchFilter found, is swapped
        return "/" + entry.getName().substring(filter.length());
    }

    private static boolean matchFilter(final String filter, JarEntry entry) {
        return entry.getName().startsWith(filter);
    }

    public static void deployContents(final String webappDirLocation) throws URISyntaxException, IOException {
        File jarFile = getJarFile();
        // Extracts every entry, including the compiled classes and jar metadata, not just the web
        // resources.
        unzipJar(webappDirLocation, jarFile.getAbsolutePath());
    }

    public static void deployFilteredContent(final String webappDirLocation, final String filter) throws URISyntaxException, IOException {

        File jarFile = getJarFile();

        // Logs which jar is copied where and with which prefix before any file is touched.
        System.out.printf("Copying %s to %s exclusively: %s\n", jarFile.getName(), webappDirLocation, filter);

        unzipJar(webappDirLocation, jarFile.getAbsolutePath(), filter);
    }

    /**
     * URI.getPath decodes percent escapes, so a location such as "my%20dir/app.jar" becomes the
     * real path "my dir/app.jar".
     */
    public static File getJarFile() throws URISyntaxException {
        return new File(ServerRunner.class.getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toURI()
                .getPath());
    }
}
