CREATE KEYSPACE IF NOT EXISTS kevwe_backend WITH replication = {'class':'SimpleStrategy', 'replication_factor' : 1};
CREATE TABLE IF NOT EXISTS kevwe_backend.project (id text PRIMARY KEY, name text, description text, download_link text);
CREATE INDEX IF NOT EXISTS ON kevwe_backend.project (name) USING 'sai'
