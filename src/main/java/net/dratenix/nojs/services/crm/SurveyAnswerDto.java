/*
 * Immutable holder for one answered survey question, built by SurveyService.loadSurveyResponse.
 */
package net.dratenix.nojs.services.crm;

public class SurveyAnswerDto {
	/**
	 * Filled with the question's question_n value, not with a row id.
	 */
	public final String id;
	public final String question;
	public final String answer;
	/**
	 * Null when the answer was free text rather than a chosen option.
	 */
	public final String answerKey;
	
	public SurveyAnswerDto(String id, String question, String answer, String answerKey) {
		this.id=id;
		this.question=question;
		this.answer=answer;
		this.answerKey=answerKey;
	}
}
