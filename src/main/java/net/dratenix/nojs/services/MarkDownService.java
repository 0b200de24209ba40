/*
 * Converts Markdown text to HTML or to plain text through one shared instance. Both methods parse
 * the input into a commonmark node tree with the same parser and then hand it to the HTML or the
 * text renderer; the parser and both renderers are built once, when the instance is created.
 */
package net.dratenix.nojs.services;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.text.TextContentRenderer;

public class MarkDownService {

	private final Parser parser = Parser.builder().build();
    private final HtmlRenderer htmlRenderer = HtmlRenderer.builder().build();
    private final TextContentRenderer simpleTextRenderer = TextContentRenderer.builder().build();


    public static final MarkDownService INSTANCE = new MarkDownService();

	/**
	 * The private constructor leaves INSTANCE as the only instance.
	 */
	private MarkDownService() {}

	public String toHtml(String markdown) {
        Node node = parser.parse(markdown);
		return htmlRenderer.render(node);
    }

    public String toText(String markdown) {
        Node node = parser.parse(markdown);
        return simpleTextRenderer.render(node);
    }
}
