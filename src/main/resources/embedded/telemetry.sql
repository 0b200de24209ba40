CREATE TABLE IF NOT EXISTS telemetry (id text PRIMARY KEY, metric_name text, metric_value text, id_account text, hostname text, user_agent text, forwardfor text, created text);
CREATE INDEX IF NOT EXISTS ON telemetry (metric_name) USING 'sai';
CREATE TABLE IF NOT EXISTS request_log (id text PRIMARY KEY, forwardfor text, urlname text, created text);
CREATE INDEX IF NOT EXISTS ON request_log (forwardfor) USING 'sai';
CREATE TABLE IF NOT EXISTS daily_users (day text PRIMARY KEY, nusers text);
CREATE TABLE IF NOT EXISTS daily_address (id text PRIMARY KEY, day text, ip text, page text, tstamp text);
CREATE INDEX IF NOT EXISTS ON daily_address (day) USING 'sai';
CREATE TABLE IF NOT EXISTS daily_visits (id text PRIMARY KEY, day text, ip text, npages text);
CREATE INDEX IF NOT EXISTS ON daily_visits (day) USING 'sai';
CREATE TABLE IF NOT EXISTS daily_page (id text PRIMARY KEY, day text, nhits text, page text);
CREATE INDEX IF NOT EXISTS ON daily_page (day) USING 'sai';
CREATE TABLE IF NOT EXISTS geo_address (ip text PRIMARY KEY, city text, country text, hostname text, loc text, org text, postal text, region text, timezone text);
CREATE TABLE IF NOT EXISTS device_recon (id text, user_hash text, ip text, hostname text, user_agent text, created text, PRIMARY KEY (id, ip, user_hash, created));
CREATE INDEX IF NOT EXISTS ON device_recon (user_hash) USING 'sai';
CREATE INDEX IF NOT EXISTS ON device_recon (ip) USING 'sai'
