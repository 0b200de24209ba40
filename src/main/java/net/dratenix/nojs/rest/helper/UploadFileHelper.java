package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the file name of a multipart part and writes uploaded bytes to disk.
 */
public class UploadFileHelper {

    private UploadFileHelper() {}

    /**
     * The filename of the Content-Disposition header, e.g. form-data; name="file"; filename="a.png".
     */
    public static String getFileName(MultivaluedMap<String, String> header) {
        // A part with no Content-Disposition header gets null from getFirst and throws
        // NullPointerException.
        for (String part : header.getFirst("Content-Disposition").split(";")) {
            if (part.trim().startsWith("filename")) {
                // Splitting at the first '=' only keeps any later '=' in the name:
                // filename="a=b.png" gives a=b.png.
                return part.split("=", 2)[1].trim().replaceAll("\"", "");
            }
        }
        return "unknown";
    }

    public static void writeFile(byte[] content, String path) throws IOException {
        File file = new File(path);
        // Creates uploadDir the first time a file is written there.
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content);
        }
    }
}
