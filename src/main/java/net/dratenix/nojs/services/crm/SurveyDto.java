/*
 * Holds a survey's id and name plus the answers that loadSurveyResponse collects, ordered by
 * question number.
 */
package net.dratenix.nojs.services.crm;

import java.util.List;

public class SurveyDto {
	public final String id;
	public final String name;
	public final List<SurveyAnswerDto> answers;
	
	public SurveyDto(String id, String name, List<SurveyAnswerDto> answers) {
		this.id=id;
		this.name=name;
		// The list reference is stored as given, so later changes to that list show through this
		// object.
		this.answers=answers;
	}
}
