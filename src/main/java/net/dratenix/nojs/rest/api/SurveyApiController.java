/*
 * Handles POSTs under /survey that build a survey step by step: create the survey, add numbered
 * questions to it, then add key/value options to a question. Each handler resolves the caller's
 * account with ApiAuth and answers 401 when none is found. It then validates the required fields
 * from the JSON map before calling the SurveyService singleton. Validation failures also answer
 * 401 with a short "field:null" message and record a telemetry event or metric. The create and
 * question responses return the new ids, which the client must send back in later calls.
 */
package net.dratenix.nojs.rest.api;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import net.dratenix.nojs.rest.helper.ApiResponseHelper;
import net.dratenix.nojs.services.crm.SurveyService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.ApiAuth;

@Path("/survey")
@Tag(name = "survey", description = "Some Description for Survey")
public class SurveyApiController {

    private final Telemetry telemetry = Telemetry.INSTANCE;
    private final SurveyService surveyService = SurveyService.INSTANCE;

    @POST
    @Path("/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSurvey(@Context HttpServletRequest request,
                                           @Context HttpServletResponse response,
                                           Hashtable<String, String> inputMap,
                                           @CookieParam("shape-cookie-name") String cookie) throws IOException {

        String idAccount = ApiAuth.accountId(request);

        // Name is checked before description, so a body missing both reports only "name:null".
        if (null != idAccount) {
            String name = inputMap.get("name");
            String description = inputMap.get("description");
            if (null == name) {
                telemetry.event("survey:name:null", idAccount);
                return Response.status(401).entity("name:null").build();
            }
            if (null == description) {
                telemetry.event("survey:name:null", idAccount);
                return Response.status(401).entity("description:null").build();
            }

            // The id returned by the service is sent back as "id_survey" for use in later question
            // and option calls.
            String idSurvey = surveyService.createSurvey(name, description);

            final HashMap<String, String> payload = new HashMap<>();
            payload.put("id_survey", idSurvey);
            telemetry.event("survey:created:" + idSurvey, idAccount);
            return Response.status(200).entity(payload).build();

        }

        // An unauthenticated call gets a 401 with an empty body.
        return Response.status(401).entity("").build();
    }

    @POST
    @Path("/question")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSurveyQuestion(@Context HttpServletRequest request,
                                           @Context HttpServletResponse response,
                                           Hashtable<String, String> inputMap,
                                           @CookieParam("shape-cookie-name") String cookie) throws IOException {

        String idAccount = ApiAuth.accountId(request);

        if (null != idAccount) {
            // questionN starts at 0 so the catch block has a value to report; it only receives a
            // parsed number once content has passed.
            int questionN = 0;
            String content = inputMap.get("content");
            String idsurvey = inputMap.get("idsurvey");

            if (null == idsurvey) {
                telemetry.metric("idsurvey:null", idAccount);

                return ApiResponseHelper.error(401, "idsurvey:null");
            }
            // Checks run in order: idsurvey, then content, then questionN. An empty content string
            // is rejected just like a missing one.
            if (null == content || content.isEmpty()) {
                telemetry.metric("content:null", idAccount);

                return ApiResponseHelper.error(401, "content:null");
            } else {
                try {
                    // A missing "questionN" key gives null, which parseInt rejects, so the field
                    // is required: "3" passes, while "3a" or an absent key returns 401.
                    questionN = Integer.parseInt(inputMap.get("questionN"));
                } catch (Exception e) {
                    // The metric always reports 0 here, because the failed parse never assigned
                    // questionN.
                    telemetry.metric("questionN:not-int", "" + questionN);
                    return ApiResponseHelper.error(401, "content:null");
                }
            }

            String idSurveyQuestion = surveyService.createSurveyQuestion(idsurvey,questionN,content);

            // createPayload also records the question-created telemetry event, so building the
            // payload is what logs success.
            final HashMap<String, String> payload = createPayload(idsurvey, idAccount, idSurveyQuestion);

            return ApiResponseHelper.ok(200, payload);
        }

        return Response.status(401).entity("").build();
    }

    @POST
    @Path("/option")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSurveyOption(@Context HttpServletRequest request,
                                                 @Context HttpServletResponse response,
                                                 Hashtable<String, String> inputMap,
                                                 @CookieParam("shape-cookie-name") String cookie) throws IOException {

        String idAccount = ApiAuth.accountId(request);

        if (null != idAccount) {

            String idquestion = inputMap.get("idquestion");
            // Unlike the other three fields, idsurvey is only checked for null, so an empty string
            // is accepted.
            String idsurvey = inputMap.get("idsurvey");
            String optionKey = inputMap.get("option_key");
            String optionValue = inputMap.get("option_value");

            if (null == idsurvey) {
                telemetry.metric("idsurvey:null", idAccount);

                return ApiResponseHelper.error(401, "idsurvey:null");
            }
            if (null == idquestion || idquestion.isEmpty()) {
                telemetry.metric("idquestion:null", idAccount);

                return ApiResponseHelper.error(401, "idquestion:null");
            }
            if (null == optionKey || optionKey.isEmpty()) {
                telemetry.metric("option_key:null", idAccount);

                return ApiResponseHelper.error(401, "option_key:null");
            }
            if (null == optionValue || optionValue.isEmpty()) {
                telemetry.metric("option_value:null", idAccount);

                return ApiResponseHelper.error(401, "option_value:null");
            }
            // The service's result is discarded, and the response echoes back only the option key
            // that was sent in.
            surveyService.createSurveyOption(idsurvey, idquestion, optionKey,optionValue);

            final HashMap<String, String> payload = createPayload(optionKey);

            return ApiResponseHelper.ok(200, payload);
        } else {
            // Unauthenticated callers here get the error helper's "id_account null" body instead
            // of the empty 401 used by the other two handlers.
            return ApiResponseHelper.error(401, "id_account null");
        }

    }

    /**
     * Builds the question response holding both ids and, as a side effect, records a creation
     * event tagged with the question id and the account.
     */
    private HashMap<String, String> createPayload (String idsurvey, String idAccount, String idSurveyQuestion) {
        final HashMap<String, String> payload = new HashMap<>();
        payload.put("id_survey", idsurvey);
        payload.put("id_survey_question", idSurveyQuestion);
        telemetry.event("survey-question:created:" + idSurveyQuestion, idAccount);
        return payload;
    }

    /**
     * Option variant that returns only the key and records a fixed event with no account or id
     * attached.
     */
    private HashMap<String, String> createPayload (String optionKey) {
        final HashMap<String, String> payload = new HashMap<>();
        payload.put("option_key", optionKey);
        telemetry.event("option_key:created:");
        return payload;
    }

}
