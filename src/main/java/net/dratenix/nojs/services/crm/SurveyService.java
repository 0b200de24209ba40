/*
 * Writes surveys, questions, options and answers as rows with random UUID ids, and turns one
 * respondent's answers back into either a list of DTOs or a plain-text report. All answers given
 * in one session share an id_correlation, and both read methods start from it. Each read takes the
 * survey from the first answer, walks that survey's questions sorted by question_n, and matches
 * answers by id_question. Option answers store only option_key, which is resolved to option_value
 * by scanning the question's options.
 */
package net.dratenix.nojs.services.crm;

import com.rometools.rome.io.impl.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.SortByKey;
import net.dratenix.nojs.services.email.EmailSender;
import net.dratenix.nojs.services.joc.DataWriterService;
import net.dratenix.nojs.utils.TextSanitizer;
import net.dratenix.shape.data.api.IDto;

public class SurveyService {
	
	/**
	 * Sole instance; the constructor is private.
	 */
	public static final SurveyService INSTANCE = new SurveyService();

	private SurveyService() {}
	
	/**
	 * Taken from AppContext when INSTANCE is built.
	 */
	private BackendPersistenceManager pm = AppContext.persistenceManager();
	private TextSanitizer sanitizer = TextSanitizer.INSTANCE;
	
	/**
	 * Returns the generated id so that questions and options can be attached to the survey.
	 */
	public String createSurvey(String name, String description) {
		String id = UUID.randomUUID().toString();
		pm.execute("INSERT INTO crm_survey (id,name,description) values ('%s','%s','%s')", id, name, description);
		return id;
	}
	
	public String createSurveyQuestion(String idSurvey, int questionN, String content) {
		String id = UUID.randomUUID().toString();
		// questionN is turned into a string to fill its %s placeholder.
		pm.execute("INSERT INTO crm_survey_question (id,id_survey,question_n,content) values ('%s','%s','%s','%s')", id, idSurvey, ""+questionN, content);
		return id;
	}
	
	/**
	 * Returns nothing; reports later find options by id_question and match them on option_key.
	 */
	public void createSurveyOption(String idSurvey, String idQuestion, String optionKey, String optionValue) {
		String id = UUID.randomUUID().toString();
		pm.execute("INSERT INTO crm_survey_option (id,id_survey,id_question,option_key,option_value) values ('%s','%s','%s','%s','%s')", id, idSurvey, idQuestion, optionKey, optionValue);
	}
	
	/**
	 * If idOption matches exactly one option row, the answer stores that option's key and the
	 * row's id_question, and the idQuestion argument is ignored. Otherwise idOption is stored as
	 * free-text content under idQuestion. For example, "blue" matches no option id, so it is saved
	 * as content "blue" with an empty option key.
	 */
	public void answerQuestion(String idSurvey, String idQuestion, String idOption, String idCorrelation) {
		List<IDto> options = pm.query("select id,id_question,id_survey, option_key, option_value from crm_survey_option where id='%s'", idOption);
		if (options.size()==1) {
			IDto option=options.get(0);
			answer(idSurvey,option.get("id_question"),0,"",option.get("option_key"),idCorrelation);
		}
		else
			answer(idSurvey,idQuestion,0,idOption,"",idCorrelation);
	}
	
	/**
	 * answerQuestion always passes question number 0. Content, option key and correlation id are
	 * all passed through the sanitizer before the insert.
	 */
	private void answer(String idSurvey, String idQuestion, int questionN, String content, String optionKey, String idCorrelation) {
		String id = UUID.randomUUID().toString();
		content=readContent(content);
		optionKey=sanitizer.uuid(optionKey);
		idCorrelation=sanitizer.uuid(idCorrelation);
		pm.execute("INSERT INTO crm_survey_answer (id,id_survey,id_question,content,option_key,question_n, id_correlation) values ('%s','%s','%s','%s','%s','%s','%s')", id, idSurvey, idQuestion, content, optionKey, ""+questionN,idCorrelation);
	}


	/**
	 * A null from the sanitizer becomes "", so the content column never receives null.
	 */
	private String readContent(String content) {
		content=sanitizer.simple(content);
		if (content==null) content="";
		return content;
	}

	/**
	 * If no answers exist for the correlation id, answers.get(0) throws IndexOutOfBoundsException.
	 */
	public SurveyDto loadSurveyResponse(String idCorrelation) {
		List<IDto> answers = pm.query("select id, content,id_question,id_survey,option_key from crm_survey_answer where id_correlation='%s'", idCorrelation);
		ArrayList<SurveyAnswerDto> answerList = new ArrayList<>(answers.size());
		String idSurvey = answers.get(0).get("id_survey");
		IDto survey = pm.query("select name,description from crm_survey where id='%s'", idSurvey).get(0);
		StringBuilder b = new StringBuilder();
		b.append(String.format("Survey type: [%s]%n%n%s%n",survey.get("name"),survey.get("description")));
		List<IDto> questions = pm.query("SELECT * FROM crm_survey_question where id_survey='%s'", idSurvey);
		// Sorting by question_n makes the answer list follow question order rather than insertion
		// order.
		Collections.sort(questions, new SortByKey("question_n"));
		for (IDto q: questions) {
			for (IDto a: answers) {
				if (a.get("id_question").equals(q.get("id"))) {
					// Non-empty content marks a free-text answer, which carries a null answerKey.
					if (null!=a.get("content") && !a.get("content").equals(""))
					{
						b.append(a.get("content") + "\n");
						answerList.add(new SurveyAnswerDto(q.get("question_n"),q.get("content"),a.get("content"),null));
					}
					else
					{
						// An option answer adds one entry for each option of the question whose
						// key equals the stored key. No match adds nothing, and duplicate keys add
						// one entry per duplicate.
						List<IDto> options = pm.query("SELECT option_value, option_key FROM crm_survey_option where id_question='%s'", q.get("id"));
						for (IDto o: options) {
							if (null!=o.get("option_key") && o.get("option_key").equals(a.get("option_key")))
								answerList.add(new SurveyAnswerDto(q.get("question_n"),q.get("content"),o.get("option_value"), a.get("option_key")));
						}
					}
				}
			}
		}
		return new SurveyDto(idSurvey, survey.get("name"), answerList);
	}
	
	/**
	 * Builds the same join as loadSurveyResponse as text: a header with the name and description,
	 * then "question:<tab>" for each question, followed by free-text lines or "\n(key) value\n\n"
	 * per option answer. With no answers, get(0) throws.
	 */
	public String calculateSurveyResponse(String idCorrelation) {
		List<IDto> answers = pm.query("select id, content,id_question,id_survey,option_key from crm_survey_answer where id_correlation='%s'", idCorrelation);
		String idSurvey = answers.get(0).get("id_survey");
		IDto survey = pm.query("select name,description from crm_survey where id='%s'", idSurvey).get(0);
		StringBuilder b = new StringBuilder();
		b.append(String.format("Survey type: [%s]%n%n%s%n",survey.get("name"),survey.get("description")));
		List<IDto> questions = pm.query("SELECT * FROM crm_survey_question where id_survey='%s'", idSurvey);
		Collections.sort(questions, new SortByKey("question_n"));
		for (IDto q: questions) {
			// Every question gets its heading, even one with no answer.
			b.append(String.format("%s:\t",q.get("content")));
			for (IDto a: answers) {
				if (a.get("id_question").equals(q.get("id"))) {
					if (null!=a.get("content") && !a.get("content").equals(""))
						b.append(a.get("content") + "\n");
					else
					{
						b.append("\n(" + a.get("option_key")+ ") ");
						List<IDto> options = pm.query("SELECT option_value, option_key FROM crm_survey_option where id_question='%s'", q.get("id"));
						for (IDto o: options) {
							if (null!=o.get("option_key") && o.get("option_key").equals(a.get("option_key")))
								b.append(o.get("option_value")+"\n\n");
						}
					}
				}
			}
		}
		return b.toString();
	}
	
	/**
	 * Mails the report, mails a second notice when the survey is named weeklysub, then writes a
	 * record holding the Base64 report. Any exception is printed and swallowed. A failed first
	 * mail throws from EmailWebService, which skips the later steps.
	 */
	@Deprecated
	public void postProcessSurvey(String hostname, String idSurvey, String id_correlation) {
		try{
			String report = INSTANCE.calculateSurveyResponse(id_correlation);
			EmailSender.INSTANCE.send("surveys@mailbox.example","Invio Survey",report);
			Hashtable<String,String> item = new Hashtable<String,String>();
			item.put("tag", "survey");
			item.put("code", id_correlation);
			item.put("title", "");
			// The report is stored Base64-encoded under "content", keyed by the correlation id in
			// "code".
			item.put("content", Base64.encode(report));
			item.put("domain", hostname);

			String surveyName = pm.query("select name from crm_survey where id='%s'",idSurvey).get(0).get("name");
			if (surveyName.equals("weeklysub"))
				EmailSender.INSTANCE.send("surveys@mailbox.example","[nojs] Weekly Subscribe",
						"Weekly Subscribe with id_correlation:" + id_correlation);
			
			DataWriterService.INSTANCE.writeContent(item, "");

		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Prints the question and answer pairs for a fixed correlation id. This needs a reachable
	 * database.
	 */
	public static void main(String[] args) {
		SurveyDto resp = SurveyService.INSTANCE.loadSurveyResponse("794e3834-d768-40b1-87cd-0f27c377efa8");
		System.out.println(resp.name);
		System.out.println(resp.id);
		for (SurveyAnswerDto q: resp.answers) {
			System.out.println(q.question + ":" + q.answer);
		}
	}

}
