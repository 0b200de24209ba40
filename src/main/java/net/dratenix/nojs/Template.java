/*
 * Fills text templates by plain string substitution. An instance keeps the raw template and its
 * delimiters, render replaces each delimited key with its value, and printToFile renders the text
 * and writes the result to a file. from uses the $__ and __ delimiters, while newInstance accepts
 * any pair.
 */
package net.dratenix.nojs;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Simple template.
 *
 * Placeholders are written between special separators, e.g. $__name__
 */
public class Template {

    private static final String START_DELIMITER = "$__";
    private static final String STOP_DELIMITER = "__";

    /**
     * Only the latest instance is kept; each instance renders with its own separators.
     */
    private static Template instance;
    private static final Charset encoding = Charset.defaultCharset();
    private static final ClassLoader classloader = Thread.currentThread().getContextClassLoader();
    private String template = null;

    private final String startSeparator;
    private final String stopSeparator;

    private Template(String template, String startSeparator, String stopSeparator) {
        this.startSeparator = startSeparator;
        this.stopSeparator = stopSeparator;
        this.template = template;
    }
    
    public static Template newInstance(String template, String startSeparator, String stopSeparator) {
        instance = new Template(template, startSeparator, stopSeparator);
        return instance;
    }
    
    public static Template from(String templateString) {
    	return Template.newInstance(templateString, START_DELIMITER, STOP_DELIMITER);
    }

    /**
     * Sets the result to true after write returns; any exception while opening or writing is
     * printed and leaves it false. FileWriter uses the default charset and replaces any existing
     * file.
     */
    public boolean printToFile(Map<String, String> params, String fileName) {
        boolean written = false;
        String content = this.render(params);
        System.out.println(content);

        try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
            out.write(content);
            written = true;
        } catch (Exception e) {
            System.out.println("Exception: " + e);
        }

        return written;
    }

    /**
     * Replaces every occurrence of each key wrapped in the separators, e.g. "Hi $__name__" with
     * {name=Ann} gives "Hi Ann". Placeholders with no matching key stay as they are, and a null
     * value makes String.replace throw NullPointerException.
     */
    public String render(Map<String, String> params) {

        String auxTemplate = this.template;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            auxTemplate = auxTemplate.replace(startSeparator + entry.getKey() + stopSeparator,
                    entry.getValue());
        }

        return auxTemplate;
    }

}
