/*
 * Renders a survey as an HTML form inside a header and footer that are rendered once per host
 * name. One page object is created and cached per host. display then reads the survey, its
 * questions in question_n order and each question's options, and emits radio buttons for questions
 * that have options or a text field for those that do not. The form posts the survey id and a
 * correlation id with one answer per question, keyed by question id.
 */
package net.dratenix.nojs.pages;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.SortByKey;
import net.dratenix.nojs.pages.sorting.SortStringByKey;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.nojs.utils.TextSanitizer;
import net.dratenix.shape.data.api.IDto;

public class SurveyPage {

	public final String header;
	public final String footer;
	public final String hostname;

	private Map<String, String> params = new HashMap<>();

    private TextSanitizer sanitizer = TextSanitizer.INSTANCE;
    private BackendPersistenceManager persistenceManager = AppContext.persistenceManager();

	private static final Map<String, SurveyPage> instance = new ConcurrentHashMap<>();

    /**
     * Keeps one instance per host name. Its header and footer are rendered at creation, with the
     * domain description as title and the application style, and are not refreshed later.
     */
    public static final SurveyPage of(String hostname) {
        return instance.computeIfAbsent(hostname, (k) -> new SurveyPage(hostname, Domain.of(hostname).description, AppContext.getStyle()));
    }

	private SurveyPage(String hostname, String title, String style) {

	    this.hostname = hostname;

		params.put("title", title);
		params.put("style", style);

		header = Template.from(Resources.template(getClass(), hostname, PageBuilder.TEMPLATES_HEADER_HTML))
                .render(params);

		footer = Template.from(Resources.template(getClass(), hostname, PageBuilder.TEMPLATES_FOOTER_HTML))
                .render(params);

	}

    /**
     * Closes the navigation and header left open by the header template and shows the given
     * message as the whole body.
     */
    public String emptyPage(String message) {

		return header + "\n" + "</nav></div>"
				+ "</header><main>"+ message + footer;
	}

	public String display(String surveyName, String idCorrelation) {

	    // Without a correlation id, a fresh random UUID is issued; a supplied id is passed through
	    // the sanitizer's uuid check first.
	    if(null==idCorrelation) {
            idCorrelation = UUID.randomUUID().toString();
        }else{
            idCorrelation = sanitizer.uuid(idCorrelation);
        }

	    StringBuilder b = new StringBuilder();

        // The survey is looked up by name and only the first row is used, so an unknown name gives
        // an empty list and get(0) fails.
        IDto surveyDto = persistenceManager.query("select id, description from crm_survey where name=?", List.of(surveyName)).get(0);
        String idSurvey = surveyDto.get("id");
        String surveyTitle = surveyDto.get("description");

        b.append("</nav></div>" + "</header><main>");

        b.append("<div class=\"about\">");
        b.append("<h1>"+surveyTitle+"</h1>");

        List<IDto> questions = persistenceManager.query("select id, question_n, content from crm_survey_question where id_survey='%s'", idSurvey);
        Collections.sort(questions, new SortByKey("question_n"));

        b.append("<form name=\"\" action=\"/r/survey/submit\" method=\"POST\" >\n");

        b.append("<input type=\"hidden\" id=\"id_survey\" name=\"id_survey\" value=\""+idSurvey+"\"/>\n");
        b.append("<input type=\"hidden\" id=\"id_correlation\" name=\"id_correlation\" value=\""+idCorrelation+"\"/>\n");


        for (IDto q: questions) {

            String content = q.get("content");
            String id_question = q.get("id");

            b.append("<div class=\"survey-question\">"+content+"</div>\n");

            List<IDto> options = persistenceManager.query("select id, option_key, option_value from crm_survey_option where id_question='%s'", id_question);
            Collections.sort(options, new SortStringByKey("option_key"));

            b.append("<div class=\"survey-options\">\n");

            if(options.size()>0) {
                for (IDto o: options) {

                    String idOptionKey = o.get("id");
                    String optionValue = o.get("option_value");

                    // All options of a question share the question id as their radio group name,
                    // so at most one is submitted, with the option's id as its value. The label
                    // reuses the option id as its own id.
                    b.append("<input type=\"radio\" id=\"" + idOptionKey + "\" name=\"" + id_question + "\" value=\"" + idOptionKey + "\"/>")
                            .append("<label id=\"" + idOptionKey + "\"> " + optionValue + " </label><br/>\n");
                }
            } else {
                // A question with no options gets a free-text field named by its question id
                // instead.
                b.append("<input type=\"text\" id=\""+id_question+"\" name=\""+id_question+"\" /><br/>");
            }

            b.append("</div>\n");

        }

        b.append("<br/><div class=\"survey-submit\">\n");
        b.append("<input class=\"buttonLink\" type=\"submit\" value=\"Send\"/>\n");
        b.append("</div>\n");
        b.append("</form>\n");
        b.append("</div>\n");
        b.append("<br/><br/>\n");

        return header + b.toString() + footer;
    }
}
