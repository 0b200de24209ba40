/*
 * Shows surveys and records their answers for the site named by the Host header. The GET endpoint
 * renders a named survey through SurveyPage, passing along an optional cid correlation id. The
 * POST endpoint reads id_survey and id_correlation, treats every other form field as a question id
 * whose value is the chosen option, and records each answer through SurveyService. After every
 * answer is stored it runs the service's post-processing and shows a thank-you page. Errors are
 * sent to telemetry and shown as an error page.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Enumeration;

import net.dratenix.nojs.pages.SurveyPage;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.services.crm.SurveyService;
import net.dratenix.nojs.services.joc.DataWriterService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.nojs.utils.TextSanitizer;

@Path("/r/survey")
public class SurveyController {

    private final Telemetry telemetry = Telemetry.INSTANCE;
    private final TextSanitizer sanitizer = TextSanitizer.INSTANCE;
    private final DataWriterService writerService = DataWriterService.INSTANCE;
    private final SurveyService surveyService = SurveyService.INSTANCE;

    @GET
    @Path("/{name}")
    @Produces(MediaType.TEXT_HTML)
    public Response displaySurvey(@Context HttpServletRequest request,
                                  @Context HttpServletResponse response,
                                  @PathParam("name") String name,
                                  @QueryParam("cid") String correlationId) {
        try {
            final String hostname = request.getHeader("host");
            // When the cid query parameter is absent, correlationId is null and is passed on as
            // null.
            return ResponseHelper.raw(hostname, SurveyPage.of(hostname).display(name, correlationId));
        } catch (Exception e) {
            telemetry.event("survey:display:error" + e.getMessage());
            // The host is read again here because the local hostname is scoped to the try block.
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    @POST
    @Path("/submit")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response submitSurvey(@Context HttpServletRequest request,
                                 @Context HttpServletResponse response) {

        try {
            String idSurvey = request.getParameter("id_survey");
            final String hostname = request.getHeader("host");

            // Only an absent parameter is rejected here; an empty value goes on to the sanitizer.
            if (null == idSurvey) {
                return ResponseHelper.raw(hostname, "missing survey id");
            }

            idSurvey = sanitizer.uuid(idSurvey);

            Enumeration<String> keys = request.getParameterNames();

            // The correlation id is read once and shared by every answer of this submission.
            String id_correlation = sanitizer.uuid(request.getParameter("id_correlation"));

            // every other form field is a question id, its value the chosen option
            while (keys.hasMoreElements()) {
                // Both the skip test and the value lookup below use the sanitized name, not the
                // raw parameter key.
                String idQuestion = sanitizer.uuid(keys.nextElement());

                // These two fields carry the submission's identifiers, not answers, so they are
                // not recorded as questions.
                if (idQuestion.equals("id_survey") || idQuestion.equals("id_correlation")) {
                    continue;
                }

                final String idOption = request.getParameter(idQuestion);

                SurveyService.INSTANCE.answerQuestion(idSurvey, idQuestion, idOption, id_correlation);
            }

            // Runs only after the loop has stored every answer, so post-processing sees the
            // complete submission.
            surveyService.postProcessSurvey(hostname, idSurvey, id_correlation);

            return ResponseHelper.raw(hostname, SurveyPage.of(hostname).emptyPage("Thank you for your answer"));

        } catch (Exception e) {
            telemetry.event("survey:display:error" + e.getMessage());
            // The exception message is written into a raw HTML page, so it is escaped first.
            return ResponseHelper.raw(request.getHeader("host"), escapeHtml(e.getMessage()));
        }
    }

    /**
     * The ampersand must be replaced before the other characters, or the entities they produce
     * would be escaped a second time.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
