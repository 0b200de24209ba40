CREATE TABLE IF NOT EXISTS shp_usergroup (name text PRIMARY KEY, id text, description text, created timestamp, updated timestamp);
CREATE TABLE IF NOT EXISTS shp_role (name text PRIMARY KEY, id text, description text, created timestamp, updated timestamp);
CREATE TABLE IF NOT EXISTS shp_user (nickname text PRIMARY KEY, id text, email text, name text, surname text, password text, challenge text, created text, updated text);
CREATE INDEX IF NOT EXISTS ON shp_user (id) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_user (email) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_user (challenge) USING 'sai';
CREATE TABLE IF NOT EXISTS shp_account (id_user text, id_role text, id_usergroup text, id text, tok text, cn text, challenge text, active int, created timestamp, updated timestamp, PRIMARY KEY (id_user, id_role, id_usergroup));
CREATE INDEX IF NOT EXISTS ON shp_account (id_role) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_account (tok) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_account (cn) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_account (challenge) USING 'sai';
CREATE TABLE IF NOT EXISTS shp_session (id text PRIMARY KEY, session_cookie text, session_key text, session_value text, created text, updated text);
CREATE INDEX IF NOT EXISTS ON shp_session (session_cookie) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_session (session_key) USING 'sai';
CREATE INDEX IF NOT EXISTS ON shp_session (session_value) USING 'sai'
