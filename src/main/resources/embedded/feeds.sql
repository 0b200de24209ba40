CREATE TABLE IF NOT EXISTS crm_prospect_company (id text PRIMARY KEY, name text, country text, website text);
CREATE TABLE IF NOT EXISTS crm_survey (id text PRIMARY KEY, name text, description text);
CREATE INDEX IF NOT EXISTS ON crm_survey (name) USING 'sai';
CREATE TABLE IF NOT EXISTS crm_survey_question (id text PRIMARY KEY, id_survey text, question_n text, content text);
CREATE INDEX IF NOT EXISTS ON crm_survey_question (id_survey) USING 'sai';
CREATE TABLE IF NOT EXISTS crm_survey_option (id text PRIMARY KEY, id_survey text, id_question text, option_key text, option_value text);
CREATE INDEX IF NOT EXISTS ON crm_survey_option (id_question) USING 'sai';
CREATE TABLE IF NOT EXISTS crm_survey_answer (id text PRIMARY KEY, id_survey text, id_question text, content text, option_key text, question_n text, id_correlation text);
CREATE INDEX IF NOT EXISTS ON crm_survey_answer (id_correlation) USING 'sai'
