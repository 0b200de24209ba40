CREATE TABLE IF NOT EXISTS gal_upload (id text PRIMARY KEY, filehash text, filename text, id_domain text, id_owner text, pubdate timestamp);
CREATE INDEX IF NOT EXISTS ON gal_upload (filehash) USING 'sai';
CREATE INDEX IF NOT EXISTS ON gal_upload (id_owner) USING 'sai'
